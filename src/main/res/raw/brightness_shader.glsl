#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// -1.0 .. 1.0, added to every colour channel
uniform float brightness;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    gl_FragColor = vec4(clamp(color.rgb + vec3(brightness), 0.0, 1.0), color.a);
}
