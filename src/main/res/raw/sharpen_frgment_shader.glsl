#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
varying vec2 leftCoord;
varying vec2 rightCoord;
varying vec2 topCoord;
varying vec2 bottomCoord;
varying float centerMultiplier;
varying float edgeMultiplier;
uniform samplerExternalOES sTexture;

void main() {
    vec4 center = texture2D(sTexture, vTextureCoord);
    vec3 edges = texture2D(sTexture, leftCoord).rgb + texture2D(sTexture, rightCoord).rgb
            + texture2D(sTexture, topCoord).rgb + texture2D(sTexture, bottomCoord).rgb;
    // centre weighted up, the four neighbours subtracted: a Laplacian sharpen
    vec3 color = center.rgb * centerMultiplier - edges * edgeMultiplier;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), center.a);
}
