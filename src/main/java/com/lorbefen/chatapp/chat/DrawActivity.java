/*
 * Portrait screen for drawing on a DrawingView, optionally over a background image whose path
 * comes in the "imageBackgroundFilePath" extra. Palette buttons go through paintClicked, and the
 * brush and eraser dialogs set the stroke size. Drawing sizes are also stored as the last brush
 * size, while eraser sizes are not, so choosing a colour returns to the last drawing size. Sending
 * writes the view as a JPEG under the app's files directory and returns that path as
 * "imageFilePath" with RESULT_OK. Going back returns RESULT_CANCELED.
 */
package com.lorbefen.chatapp.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.ui.DrawingView;
import com.guiang.chatapp.indonesia.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawActivity extends BaseActivity implements View.OnClickListener {
    private DrawingView drawView;
    /**
     * currPaint is the palette button currently shown as pressed; paintClicked moves the pressed
     * drawable from it to the new choice.
     */
    private ImageButton currPaint, drawBtn, eraseBtn, newBtn;
    /**
     * Brush widths come from integer resources and are stored as floats for DrawingView.
     */
    private float smallBrush, mediumBrush, largeBrush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_draw);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(getString(R.string.icon_send));
        setTitle(String.format("%s Draw", getString(R.string.icon_pencil)));

        // When decoding gives no bitmap, the blank canvas is kept and the eraser stays available.
        String strBackgroundFilePath = getIntent().getStringExtra("imageBackgroundFilePath");
        Bitmap bmpBackground = BitmapFactory.decodeFile(strBackgroundFilePath);

        drawView = (DrawingView)findViewById(R.id.drawing);
        if (bmpBackground != null) {
            drawView.setBackgroundBitmap(bmpBackground);
        }

        LinearLayout paintLayout = (LinearLayout) findViewById(R.id.paint_colors2);
        // The palette's sixth child starts out marked as pressed and becomes currPaint.
        currPaint = (ImageButton) paintLayout.getChildAt(5);
        currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));

        smallBrush = getResources().getInteger(R.integer.small_size);
        mediumBrush = getResources().getInteger(R.integer.medium_size);
        largeBrush = getResources().getInteger(R.integer.large_size);

        // Medium is both the active size and the last brush size, so paintClicked restores medium
        // if no other drawing size has been chosen.
        drawView.setBrushSize(mediumBrush);
        drawView.setLastBrushSize(mediumBrush);

        drawBtn = (ImageButton) findViewById(R.id.draw_btn);
        drawBtn.setOnClickListener(this);

        eraseBtn = (ImageButton) findViewById(R.id.erase_btn);
        eraseBtn.setOnClickListener(this);
        // With a background image the eraser button is removed, leaving only the drawing tools.
        if (bmpBackground != null) {
            eraseBtn.setVisibility(View.GONE);
        }

        newBtn = (ImageButton) findViewById(R.id.new_btn);
        newBtn.setOnClickListener(this);
    }

    /**
     * Any palette tap leaves erase mode and restores the last drawing size. The colour is read
     * from the tapped view's tag string, and the pressed drawable moves to that button. Tapping
     * the colour already selected only resets the mode and size.
     */
    public void paintClicked(View view) {
        drawView.setErase(false);
        drawView.setBrushSize(drawView.getLastBrushSize());

        if (view != currPaint) {
            ImageButton imgView = (ImageButton) view;
            String color = view.getTag().toString();
            drawView.setColor(color);

            imgView.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
            currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint));
            currPaint = (ImageButton) view;
        }
    }

    @Override
    public void onClick(View v) {
        // Action bar ids are handled alongside the drawing buttons: left1 acts as back and right2
        // sends the drawing.
        switch (v.getId()) {
            case R.id.new_btn:
                newDrawing();
                break;
            case R.id.draw_btn:
                openBrushSizeChooser();
                break;
            case R.id.erase_btn:
                openEraserSizeChooser();
                break;
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;
            case R.id.actionBtnRight2:
                saveAndSend();
                break;
        }
    }

    private void saveAndSend() {
        MaterialDialog dialog = new ConfirmationMaterialDialogBuilder(DrawActivity.this)
                .title(String.format("%s Draw", getString(R.string.icon_pencil)))
                .content("Send drawing?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The drawing cache supplies a bitmap of the view's current content. It is
                        // compressed as JPEG at quality 100 into template.jpg, so each send
                        // overwrites the previous file.
                        drawView.setDrawingCacheEnabled(true);
                        try {
                            File path = new File(DrawActivity.this.getFilesDir().getPath() + "/ChatApp/Draw/");
                            path.mkdirs();
                            File img = new File(path,"template.jpg");
                            FileOutputStream out = new FileOutputStream(img);
                            drawView.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, out);
                            try{
                                out.flush();
                                out.close();
                            } catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                        }catch(FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        // The path is rebuilt from the same segments used when writing, so it
                        // points at the file just saved.
                        String filepath = DrawActivity.this.getFilesDir().getPath()+ "/ChatApp/Draw/template.jpg";
                        Intent i = new Intent();
                        i.putExtra("imageFilePath", filepath);
                        DrawActivity.this.setResult(Activity.RESULT_OK, i);
                        finish(true);
                        // Releases the cached bitmap once the result has been set.
                        drawView.destroyDrawingCache();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Each size button switches to drawing mode and records the size as the last brush size, so
     * later colour picks keep it. The dialog closes after a choice.
     */
    private void openBrushSizeChooser() {
        final MaterialDialog dialog = new BaseMaterialDialogBuilder(DrawActivity.this)
                .title("Select brush size:")
                .customView(R.layout.view_brush_chooser, false)
                .negativeText("close")
                .build();

        ImageButton smallBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.small_brush);
        smallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(false);
                drawView.setBrushSize(smallBrush);
                drawView.setLastBrushSize(smallBrush);
                dialog.dismiss();
            }
        });
        ImageButton mediumBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.medium_brush);
        mediumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(false);
                drawView.setBrushSize(mediumBrush);
                drawView.setLastBrushSize(mediumBrush);
                dialog.dismiss();
            }
        });
        ImageButton largeBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.large_brush);
        largeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(false);
                drawView.setBrushSize(largeBrush);
                drawView.setLastBrushSize(largeBrush);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses the same chooser layout as the brush dialog, but sets erase mode and leaves the last
     * brush size unchanged, so picking a colour afterwards returns to the earlier drawing width.
     */
    private void openEraserSizeChooser() {
        final MaterialDialog dialog = new BaseMaterialDialogBuilder(DrawActivity.this)
                .title("Select eraser size:")
                .customView(R.layout.view_brush_chooser, false)
                .negativeText("close")
                .build();

        ImageButton smallBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.small_brush);
        smallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(true);
                drawView.setBrushSize(smallBrush);
                dialog.dismiss();
            }
        });
        ImageButton mediumBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.medium_brush);
        mediumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(true);
                drawView.setBrushSize(mediumBrush);
                dialog.dismiss();
            }
        });
        ImageButton largeBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.large_brush);
        largeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setErase(true);
                drawView.setBrushSize(largeBrush);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The canvas is cleared through startNew only after the user confirms discarding it.
     */
    public void newDrawing() {
        MaterialDialog dialog = new ConfirmationMaterialDialogBuilder(DrawActivity.this)
                .title("New drawing")
                .content("Discard current drawing and start over?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        drawView.startNew();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Both the hardware back key and the left action button end here, so the caller gets
        // RESULT_CANCELED and no image path.
        setResult(Activity.RESULT_CANCELED);
        finish(true);
    }
}
