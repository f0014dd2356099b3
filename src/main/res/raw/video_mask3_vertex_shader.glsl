attribute vec4 aPosition;
attribute vec4 aTextureCoord;
attribute vec4 aTextureCoordMask;
attribute vec4 aTextureCoordMask2;
attribute vec4 aTextureCoordMask3;
varying vec2 vTextureCoord;
varying vec2 vTextureCoordMask;
varying vec2 vTextureCoordMask2;
varying vec2 vTextureCoordMask3;

void main() {
    gl_Position = aPosition;
    vTextureCoord = aTextureCoord.xy;
    vTextureCoordMask = aTextureCoordMask.xy;
    vTextureCoordMask2 = aTextureCoordMask2.xy;
    vTextureCoordMask3 = aTextureCoordMask3.xy;
}
