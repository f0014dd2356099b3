/*
 * Lets the user fill each model image or video slot of a template held by a TplReader, crop the
 * chosen picture or video frame to that slot's aspect ratio, preview the result and then render
 * the final video. initView takes the reader from BeanCache, keeps only the model slots, adds the
 * preview fragment, prepares the crop view around a generated guide image, and builds a strip of
 * slot thumbnails. Switching thumbnails swaps the crop view's image and matrix through the
 * per-slot configHolders array. Every finished crop is written into the template directory and the
 * slot's player is refreshed before the preview seeks to that slot. The next-step action gives
 * every empty slot a default crop, renders the video under a progress dialog, and opens CreateAct
 * with a one-fodder draft.
 */
package com.quatanix.template;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.common.VideoSelectAct;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderTplOpus;
import com.quatanix.model.Template;
import com.kevin.crop.view.GestureCropImageView;
import com.kevin.crop.view.UCropView;
import com.widget.AlertDlg;
import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;
import com.widget.video.tpl.TextureBox;
import com.widget.video.tpl.TplReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TplConfigActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell a picked picture from a picked video.
     */
    private final static int REQUEST_SELECT_PICTURE = 0x01;
    private final static int REQUEST_SELECT_VIDEO = 0x02;

    /**
     * Per-slot state kept while the user moves between thumbnails: the crop matrix at the moment
     * the slot was left, and the image URI the crop view shows for that slot.
     */
    private class ConfigHolder {
        float[] matrixValues;
        Uri uriImgSelect;
    }

    /**
     * Set while a render runs so a second tap on the next-step action is ignored; onComplete
     * clears it on success, failure and cancel alike.
     */
    private boolean isDoing;
    private TplReader reader;
    UCropView uCropView;
    GestureCropImageView gestureCropImageView;
    Drawable drawableCropLine;
    /**
     * Thumbnail of the selected slot; its Integer tag indexes both modelTextureBoxs and
     * configHolders, and getCurrentTextureBox reads it.
     */
    View viewModelSelected;
    TplPreviewFrag previewFrag;
    ConfigHolder[] configHolders;

    List<TextureBox> modelTextureBoxs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpl_config);

        setActionBarBack();
        setTitle("选择图片");
        setActionBarTxtR(getString(R.string.next_step));

        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_txtR: {
                if (isDoing) {
                    return;
                }
                isDoing = true;
                // The preview player is reset and every empty slot gets a default crop before
                // rendering, so each texture has a saved file for TplVideoMakeExecutable to read.
                previewFrag.getPreviewPlayer().reset();
                checkCropReady();
                new AlertDlgProgress(TplConfigActivity.this).start(new TplVideoMakeExecutable(reader) {

                    @Override
                    protected void onComplete(boolean isCancel, boolean isSuccess) {
                        // On success the cached Template and the rendered output path become a
                        // single-fodder draft, and this screen finishes; a cancelled render shows
                        // no toast.
                        if (isSuccess) {
                            final Template template = BeanCache.get().get(Template.class);
                            final Draft curDraft = Draft.createDraft(new Fodder[]{new FodderTplOpus(template, getOutputPath())});
                            CreateAct.start(TplConfigActivity.this, curDraft);
                            TplConfigActivity.this.finish();
                        } else if (!isCancel) {
                            Toast.makeText(TplConfigActivity.this.getBaseContext(), "视频合成失败!", Toast.LENGTH_LONG).show();
                        }
                        isDoing = false;
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK leaves the crop view and the slot unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri uri = null;
        TextureBox textureBox = getCurrentTextureBox();
        if (requestCode == REQUEST_SELECT_PICTURE) {
            uri = data.getData();

            // A picture chosen for a video slot clears that slot's video selection, so the slot
            // falls back to a still image, and the audio scale panel is hidden.
            if (textureBox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO) {
                textureBox.getBoxPlayer().setVideoSelect(null, 0L);
            }

            showScaleEditView(false);

        } else if (requestCode == REQUEST_SELECT_VIDEO) {
            Uri uriVideo = data.getData();
            // The "position_pause" extra is multiplied by 1000 before use, so 3 becomes 3000 as
            // the video start. The crop view does not show the video itself but the image file
            // named by "path_profile".
            int videoBegin = data.getIntExtra("position_pause", 0) * 1000;
            textureBox.getBoxPlayer().setVideoSelect(uriVideo.getPath(), videoBegin);
            String p = data.getStringExtra("path_profile");
            File file = new File(p);
            uri = Uri.fromFile(file);

            showScaleEditView(true);
        }

        // The URI is stored for the selected slot only after the crop view accepts it, so a later
        // reselect restores it; if setImageUri throws, the error is logged and the holder keeps
        // its old URI.
        if (uri != null) {
            try {
                gestureCropImageView.setImageUri(uri);
                configHolders[(Integer) viewModelSelected.getTag()].uriImgSelect = uri;
            } catch (Exception err) {
                Logger.e(err);
            }
        }
    }


    private void initView() {
        // If no reader is cached the activity finishes at once, and no views or slots are set up.
        reader = BeanCache.get().getOnce(TplReader.class);
        if (reader == null) {
            finish();
            Logger.d("tplReader do not exist.");
            return;
        }

        modelTextureBoxs = new ArrayList<>();
        // Only model image and video boxes become slots. Their position in modelTextureBoxs is
        // the tag of the matching thumbnail and the index into configHolders.
        for (TextureBox textureBox : reader.textures) {
            if (textureBox.type == TextureBox.TXTU_TYPE_MODEL_IMG || textureBox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO) {
                modelTextureBoxs.add(textureBox);
            }
        }

        // This local previewFrag is configured before it is stored in the field; its play button
        // first runs checkCropReady, so empty slots get default crops before playback.
        final FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        TplPreviewFrag previewFrag = new TplPreviewFrag();
        previewFrag.setTplReader(reader);
        fragTransaction.replace(R.id.preview_tpl_placeholder, previewFrag);
        fragTransaction.commit();
        previewFrag.setClickPlayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCropReady();
            }
        });
        this.previewFrag = previewFrag;

        initCropView();
        initModelsView();
    }

    private void initCropView() {
        uCropView = (UCropView) findViewById(R.id.crop_kevin);
        gestureCropImageView = uCropView.getCropImageView();
        uCropView.getOverlayView().setShowCropGrid(true);
        gestureCropImageView.setScaleEnabled(true);
        gestureCropImageView.setRotateEnabled(true);

        // The first slot's ratio is used because initModelsView marks the first thumbnail as
        // selected.
        if (modelTextureBoxs.size() > 0) {
            gestureCropImageView.setTargetAspectRatio(getRatioWH(modelTextureBoxs.get(0)));
        }

        // Tapping the image opens the picker directly for an image slot; a video slot gets a
        // two-choice dialog, where choice 0 picks a photo and any other choice opens
        // VideoSelectAct.
        gestureCropImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextureBox textureBox = getCurrentTextureBox();
                if (textureBox.type == TextureBox.TXTU_TYPE_MODEL_IMG) {
                    ViewHelper.goIntentPickImg(TplConfigActivity.this, REQUEST_SELECT_PICTURE);
                } else {
                    AlertDlg dlg = new AlertDlg(TplConfigActivity.this, new String[]{"照片相册", "手机视频"}, null, false);
                    dlg.setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                ViewHelper.goIntentPickImg(TplConfigActivity.this, REQUEST_SELECT_PICTURE);
                            } else {
                                Intent intent = new Intent(TplConfigActivity.this, VideoSelectAct.class);
                                startActivityForResult(intent, REQUEST_SELECT_VIDEO);
                            }
                        }
                    });
                    dlg.show();
                }
            }
        });
        // Both the end of a gesture and the end of loading a new image save the current crop and
        // then seek the preview to the slot's select time, or to its begin time when select is
        // negative.
        gestureCropImageView.setCropChangeListener(new GestureCropImageView.CropChangeListener() {

            @Override
            public void onOver() {
                skipPreviewCrop();
            }

            @Override
            public void onInitImgOver() {
                skipPreviewCrop();
            }

            private void skipPreviewCrop() {
                cropCurrent();

                TextureBox textureBox = getCurrentTextureBox();
                int seek = textureBox.select >= 0 ? textureBox.select : textureBox.begin;
                previewFrag.getPreviewPlayer().playSeek(seek);
            }
        });

        try {
            // ensure crop default guide image is exists
            String pathGuide = Gallery.cacheDir + "crop_def2_guide_" + reader.w + "_" + reader.h + ".jp";
            File fileGuide = new File(pathGuide);

            Bitmap bmpCropDef = null;
            if (fileGuide.exists() && (bmpCropDef = BitmapFactory.decodeFile(pathGuide)) != null) {
                drawableCropLine = new BitmapDrawable(getResources(), bmpCropDef);
            } else {
                bmpCropDef = createDefaultCropGuideImg();
                if (bmpCropDef != null && Helper.bmpOutput(bmpCropDef, fileGuide)) {
                    drawableCropLine = new BitmapDrawable(getResources(), bmpCropDef);
                } else {
                    throw new IllegalStateException("not exist crop default guide jpg.");
                }
            }

            // base crop img
            Uri uri = Uri.fromFile(fileGuide);
            gestureCropImageView.setImageUri(uri);
            // configHolders has one entry per model slot, and every entry starts on the guide
            // image with no saved matrix. It is created inside the try, so a failure above leaves
            // it null while the activity finishes.
            configHolders = new ConfigHolder[modelTextureBoxs.size()];
            for (int i = 0; i < configHolders.length; i++) {
                configHolders[i] = new ConfigHolder();
                configHolders[i].uriImgSelect = uri;
            }
        } catch (Exception err) {
            Logger.e(err);
            finish();
        }
    }

    private void initModelsView() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.layout_models);
        int count = modelTextureBoxs.size();
        int padding = ViewHelper.dip2px(0.7f);
        int hIMG = ViewHelper.dip2px(60f);
        int rightMargin = ViewHelper.dip2px(10f);
        for (int i = 0; i < count; i++) {
            TextureBox textureBox = modelTextureBoxs.get(i);

            ImageView iv = new ImageView(this);
            iv.setTag(i);
            iv.setPadding(padding, padding, padding, padding);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setBackgroundResource(R.drawable.bg_border_selector);
            iv.setOnClickListener(clickModelListener);

            // Thumbnails keep the template's shape at a fixed height. With a 720 by 1280 template
            // and a 180 px height, the width is 720 * 180 / 1280 = 101 after integer division.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(reader.w * hIMG / reader.h, hIMG);
            lp.rightMargin = rightMargin;
            parent.addView(iv, lp);
            if (i == 0) {
                iv.setSelected(true);
                viewModelSelected = iv;
            }

            // The guide image is the bottom layer and the slot's model image from the template
            // directory is drawn over it.
            final Drawable drawableLayered = makeModelLayerDrawable(drawableCropLine, Drawable.createFromPath(getModelImage(textureBox)));
            iv.setImageDrawable(drawableLayered);
        }
    }

    private void showScaleEditView(boolean isShow) {
        final View parent = findViewById(R.id.layout_scale);
        if (isShow) {
            parent.setVisibility(View.VISIBLE);

            final SeekBar seekBar = ((SeekBar) parent.findViewById(R.id.seek_bar_scale_main));
            // The slot's main audio scale is shown as a progress value, so 0.5 becomes 50.
            seekBar.setProgress((int) (getCurrentTextureBox().getBoxPlayer().getScaleAudioMain() * 100));

            //noinspection ConstantConditions
            View scalePanel = parent.findViewById(R.id.scale_main);
            // Listeners are attached only the first time the panel is shown. They call
            // getCurrentTextureBox when they fire, so they act on whichever slot is selected then.
            // Tapping the main control toggles the seek bar and the sub view together.
            if (!scalePanel.hasOnClickListeners()) {
                scalePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (seekBar.getVisibility() == View.VISIBLE) {
                            seekBar.setVisibility(View.INVISIBLE);
                            parent.findViewById(R.id.scale_sub).setVisibility(View.INVISIBLE);
                        } else {
                            seekBar.setVisibility(View.VISIBLE);
                            parent.findViewById(R.id.scale_sub).setVisibility(View.VISIBLE);
                        }
                    }
                });
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The scale is applied only when the drag ends, as progress / 100, so 75
                        // becomes 0.75.
                        getCurrentTextureBox().getBoxPlayer().setVideoScaleAudio(seekBar.getProgress() * 1.0f / 100);
                    }
                });
            }
        } else {
            parent.setVisibility(View.INVISIBLE);
        }
    }

    private void checkCropReady() {
        // Slots whose file is null or only whitespace get the default guide crop; slots that
        // already hold a crop are left as they are.
        for (TextureBox textureBox : modelTextureBoxs) {
            if (textureBox.file == null || textureBox.file.trim().length() == 0) {
                cropDefault(textureBox);
            }
        }
    }

    private void cropCurrent() {
        // A null crop is logged and nothing is saved, so the slot keeps its previous file.
        Bitmap bmpCropCurrent = gestureCropImageView.cropImageByCanvas();
        if (bmpCropCurrent == null) {
            Logger.e("crop img err null.");
            return;
        }

        int index = (Integer) viewModelSelected.getTag();
        TextureBox selectedTextureBox = modelTextureBoxs.get(index);
        cropAndSaveImg(selectedTextureBox, bmpCropCurrent);
    }

    private void cropDefault(TextureBox textureBox) {
        Bitmap bmDefaultCrop = cropDefaultGuideImg(textureBox);
        cropAndSaveImg(textureBox, bmDefaultCrop);

    }

    private void cropAndSaveImg(TextureBox textureBox, Bitmap bmpCrop) {
        // The bitmap is written into the template directory under the slot's save name.
        // textureBox.file is set and the texture refreshed only when that write succeeds. For a
        // real video model, the crop view's current rectangle is also turned into video texture
        // coordinates.
        String fileDefaultCropSave = textureBox.fileSaveName();
        if (Helper.bmpOutput(bmpCrop, new File(reader.getTplDir() + fileDefaultCropSave))) {
            textureBox.file = fileDefaultCropSave;
            textureBox.getBoxPlayer().refreshModelBmpTexture();
        } else {
            Logger.e("crop default img save err.");
        }

        if (textureBox.getBoxPlayer().isRealVideoModel()) {
            RectF cropRect = gestureCropImageView.getCropRect();
            // Corners of the crop rectangle in view space, in the order top-left, top-right,
            // bottom-left, bottom-right.
            float[] cropVBuf = new float[]{
                    cropRect.left, cropRect.top,
                    cropRect.right, cropRect.top,
                    cropRect.left, cropRect.bottom,
                    cropRect.right, cropRect.bottom,
            };
            cropVideoModel(textureBox, cropVBuf);
        }
    }

    private void cropVideoModel(TextureBox textureBox, float[] cropVBuf) {
        // The inverse of the image matrix maps the crop corners from view space back into drawable
        // pixels. Dividing by the drawable's intrinsic size scales them to fractions: a top-left
        // of (100, 50) on a 1000 by 500 drawable gives (0.1, 0.1). The output lists the bottom
        // pair of corners first and the top pair second.
        Matrix mImageM = gestureCropImageView.getCurrentImageMatrix();
        Matrix imageMatrixInvert = new Matrix();
        mImageM.invert(imageMatrixInvert);

        float[] mappedVideoVertex = new float[8];
        imageMatrixInvert.mapPoints(mappedVideoVertex, cropVBuf);
        Drawable drawable = gestureCropImageView.getDrawable();
        float widith = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float[] vBufOut = new float[]{
                mappedVideoVertex[4] / widith, mappedVideoVertex[5] / height,
                mappedVideoVertex[6] / widith, mappedVideoVertex[7] / height,
                mappedVideoVertex[0] / widith, mappedVideoVertex[1] / height,
                mappedVideoVertex[2] / widith, mappedVideoVertex[3] / height,
        };
        textureBox.getBoxPlayer().setVideoSelectTextureVBuf(vBufOut);
    }

    /**
     * Reads the slot's bounds from cord[0], cord[1], cord[3] and cord[6] and grows the shorter
     * side to match the slot ratio. It then clamps the origin to at least 0 and the size to the
     * template. Example: a 400 by 300 box at ratio 1:1 becomes 400 by 400, and then 400 by 360 if
     * the template is 360 high.
     */
    private int[] getTplFinalClip(TextureBox textureBox) {
        float[] finalOpengl = textureBox.cord;

        int ratioW = Integer.parseInt(textureBox.ratio.substring(0, textureBox.ratio.indexOf(':')));
        int ratioH = Integer.parseInt(textureBox.ratio.substring(textureBox.ratio.indexOf(':') + 1));
        int w = (int) (finalOpengl[6] - finalOpengl[0]);
        int h = (int) (finalOpengl[3] - finalOpengl[1]);

        if (w * 1.0f / h > ratioW * 1.0f / ratioH) {
            h = ratioH * w / ratioW;
        } else {
            w = ratioW * h / ratioH;
        }

        int x = (int) (finalOpengl[0] > 0 ? finalOpengl[0] : 0);
        int y = (int) (finalOpengl[1] > 0 ? finalOpengl[1] : 0);
        w = x + w > reader.w ? reader.w - x : w;
        h = y + h > reader.h ? reader.h - y : h;
        return new int[]{x, y, w, h};
    }

    /**
     * Clicking the thumbnail that is already selected does nothing. Otherwise the old slot's
     * matrix is saved first, then the new slot's image and aspect ratio are loaded. Its saved
     * matrix is restored only if one was stored when that slot was last left.
     */
    View.OnClickListener clickModelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewModelSelected != v) {
                viewModelSelected.setSelected(false);
                int oldIndex = (Integer) viewModelSelected.getTag();
                configHolders[oldIndex].matrixValues = gestureCropImageView.getMatrixValue();

                viewModelSelected = v;
                v.setSelected(true);

                int index = (Integer) v.getTag();
                TextureBox textureBox = modelTextureBoxs.get(index);
                try {
                    gestureCropImageView.setImageUri(configHolders[index].uriImgSelect);
                    gestureCropImageView.setTargetAspectRatio(getRatioWH(textureBox));
                } catch (Exception err) {
                    Logger.e(err);
                }

                float[] oldConfigValus = configHolders[index].matrixValues;
                if (oldConfigValus != null) {
                    gestureCropImageView.setInitMatrixValues(oldConfigValus);
                }
            }
        }
    };

    /**
     * Layer 0 is drawn first, so the guide sits beneath the model thumbnail; the bounds follow the
     * larger intrinsic size of the two layers.
     */
    private Drawable makeModelLayerDrawable(Drawable guild, Drawable modelThumb) {
        Drawable[] layers = new Drawable[2];
        layers[0] = guild;
        layers[1] = modelThumb;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
        return layerDrawable;
    }

    /**
     * Parses a "W:H" ratio string, so "16:9" gives about 1.78. A height of 0 falls back to 1.0,
     * and a string with no ':' makes substring throw.
     */
    private float getRatioWH(TextureBox textureBox) {
        int ratioW = Integer.parseInt(textureBox.ratio.substring(0, textureBox.ratio.indexOf(':')));
        int ratioH = Integer.parseInt(textureBox.ratio.substring(textureBox.ratio.indexOf(':') + 1));
        float ratioWH = 1.0f;
        if (ratioH > 0) {
            ratioWH = ratioW * 1.0f / ratioH;
        }
        return ratioWH;
    }

    private TextureBox getCurrentTextureBox() {
        // Throws if the tag is not an Integer or is out of range for modelTextureBoxs.
        int index = (Integer) viewModelSelected.getTag();
        return modelTextureBoxs.get(index);
    }

    /**
     * Path of the slot's model overlay image inside the template directory, used for its
     * thumbnail.
     */
    private String getModelImage(TextureBox box) {
        return reader.getTplDir() + box.fileModelSaveName();
    }

    private Bitmap createDefaultCropGuideImg() {
        // The guide is the full template size, so its crop for any slot is cut from a frame of the
        // same dimensions.
        return createTextImage(reader.w, reader.h, ViewHelper.getDimension(R.dimen.txt_zimu), "点击可替换");
    }

    /**
     * Cuts the slot-shaped region from the top-left of the guide, using the guide's shorter edge
     * as the longer side. With a 720 by 1280 guide, 16:9 gives 720 by 405 and 9:16 gives 405 by
     * 720. A 1:1 ratio takes the else branch and gives a 720 square.
     */
    private Bitmap cropDefaultGuideImg(TextureBox textureBox) {
        Bitmap bmpDefaultJP = ((BitmapDrawable) drawableCropLine).getBitmap();
        float ratioWH = getRatioWH(textureBox);

        int bmpW;
        int bmpH;
        int w = bmpDefaultJP.getWidth() > bmpDefaultJP.getHeight() ? bmpDefaultJP.getHeight() : bmpDefaultJP.getWidth();
        if (ratioWH > 1f) {
            bmpW = w;
            bmpH = (int) (bmpW / ratioWH);
        } else {
            bmpH = w;
            bmpW = (int) (bmpH * ratioWH);
        }

        return Bitmap.createBitmap(bmpDefaultJP, 0, 0, bmpW, bmpH);
    }

    /**
     * 按照给定的尺寸和文字创建图片（纯色背景，文字斜向平铺绘制）
     *
     * @param w        图片宽度
     * @param h        图片高度
     * @param fontSize 字体大小
     * @param text     文字内容
     * @return bitmap对象
     */
    private Bitmap createTextImage(int w, int h, int fontSize, String text) {
        // 创建Bitmap并填充背景色
        Bitmap creationBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        creationBmp.eraseColor(Color.parseColor("#ff475162"));
        // 在BItmap上渲染文字
        Canvas canvas = new Canvas(creationBmp);

        // 斜着写
        canvas.rotate(-30, w / 2, h / 2);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(fontSize);
        int xWidth = (int) textPaint.measureText(text);
        //计算文字高度
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int fontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
        // The text is drawn in 5 columns by 5 rows, 25 times in all. Columns are two text widths
        // apart. Rows start at baseline 100 and are spaced by h / 5, or by twice the font height
        // if that is larger. For h = 1280 and a font height of 40, the rows fall at 100, 356, 612,
        // 868 and 1124.
        int yBaseline = 100;

        int margin = h / 5 < fontHeight * 2 ? fontHeight * 2 : h / 5;
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                int yy = yBaseline + y * margin;
                int xx = 2 * x * xWidth;
                canvas.drawText(text, xx, yy, textPaint);
            }
        }
        return creationBmp;
    }
}
