/*
 * Describes one texture source of a template: its kind, file names, directory, coordinates and
 * time range. It also lazily owns the TextureBoxPlayer that renders it.
 */
package com.widget.video.tpl;

public class TextureBox {
    public static final int TXTU_TYPE_BASE_VIDEO = 0;
    public static final int TXTU_TYPE_MASK_VIDEO = 1;
    public static final int TXTU_TYPE_MODEL_IMG = 2;
    public static final int TXTU_TYPE_MODEL_VIDEO = 3;

    public int type;//0：底视频 1：遮罩视频 2：模型图片 3：模型视频
    public String file;
    public String file_model;
    public String dir;
    public String ratio = "1:1";
    public float[] cord;
    public int begin;
    public int end;
    public int select = -1;
    /**
     * transient keeps the runtime player out of the serialized form of the box.
     */
    private transient TextureBoxPlayer player;

    public TextureBoxPlayer getBoxPlayer() {
        // Created on first request and then reused, so each box has a single player.
        if (player == null) {
            player = new TextureBoxPlayer(this);
        }
        return player;
    }

    public String fileSavePath() {
        return dir + "/" + fileSaveName();
    }

    public String fileSaveName() {
        String filePath;
        // Model image and model video read their ".crop" file from file_model, and other types
        // read the ".ok" file from file. For example, type 2 with file_model "a" saves as "a.crop"
        // inside dir.
        if (type == TXTU_TYPE_MODEL_IMG || type == TXTU_TYPE_MODEL_VIDEO) {
            filePath = file_model + ".crop";
        } else filePath = file + ".ok";
        return filePath;
    }

    public String fileModelSaveName() {
        return file_model + ".ok";
    }

    public boolean isExistModelImg() {
        if (type == TXTU_TYPE_MODEL_IMG || type == TXTU_TYPE_MODEL_VIDEO) {
            return true;
        } else return false;
    }

    public void checkValid() {
    }

}
