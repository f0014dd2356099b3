#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform mat4 colorMatrix;
// 0: the original colour, 1: the matrix colour; in between or beyond, mixed linearly
uniform float intensity;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec4 outputColor = color * colorMatrix;
    gl_FragColor = intensity * outputColor + (1.0 - intensity) * color;
}
