#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vTextureCoordMask;
varying vec2 vTextureCoordMask2;
varying vec2 vTextureCoordMask3;
uniform samplerExternalOES sTexture;
uniform samplerExternalOES sTextureMask;
uniform samplerExternalOES sTextureMask2;
uniform samplerExternalOES sTextureMask3;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    // each grey mask cuts the video further: the alphas multiply
    float alpha = texture2D(sTextureMask, vTextureCoordMask).r
            * texture2D(sTextureMask2, vTextureCoordMask2).r
            * texture2D(sTextureMask3, vTextureCoordMask3).r;
    gl_FragColor = vec4(color.rgb, color.a * alpha);
}
