attribute vec4 aPosition;
attribute vec4 aTextureCoord;
// one texel: 1 / output width, 1 / output height
uniform float imageWidthFactor;
uniform float imageHeightFactor;
// -4.0 .. 4.0, 0 leaves the image as it is
uniform float sharpness;

varying vec2 vTextureCoord;
varying vec2 leftCoord;
varying vec2 rightCoord;
varying vec2 topCoord;
varying vec2 bottomCoord;
varying float centerMultiplier;
varying float edgeMultiplier;

void main() {
    gl_Position = aPosition;
    vec2 stepX = vec2(imageWidthFactor, 0.0);
    vec2 stepY = vec2(0.0, imageHeightFactor);
    vTextureCoord = aTextureCoord.xy;
    leftCoord = vTextureCoord - stepX;
    rightCoord = vTextureCoord + stepX;
    topCoord = vTextureCoord + stepY;
    bottomCoord = vTextureCoord - stepY;
    centerMultiplier = 1.0 + 4.0 * sharpness;
    edgeMultiplier = sharpness;
}
