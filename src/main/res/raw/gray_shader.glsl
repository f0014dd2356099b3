#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// Rec. 709 luma weights
const vec3 W = vec3(0.2125, 0.7154, 0.0721);

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float luminance = dot(color.rgb, W);
    gl_FragColor = vec4(vec3(luminance), color.a);
}
