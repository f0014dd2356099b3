#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vTextureCoordMask;
uniform samplerExternalOES sTexture;
uniform samplerExternalOES sTextureMask;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    // the mask video is grey: white keeps the video, black lets the layers below show
    float alpha = texture2D(sTextureMask, vTextureCoordMask).r;
    gl_FragColor = vec4(color.rgb, color.a * alpha);
}
