// Stand-in for the PDF view widget (barteksc's AndroidPdfViewer, a PDF renderer that no registry here
// serves). It renders nothing: load() reads the document with PDFBox-Android for its page count and
// page size, the view draws each shown page as a plain sheet, calls the draw listener on the current
// page's layer and hands taps and long presses to the listeners. No zoom or scroll: zoom stays 1.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnLongPressListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint();
    private Configurator loaded;
    private int shownPages;
    // Height over width of the first page
    private float pageRatio;
    private float currentXOffset;
    private float currentYOffset;
    private boolean nightMode;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return loaded != null && loaded.onTapListener != null && loaded.onTapListener.onTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (loaded != null && loaded.onLongPressListener != null) {
                    loaded.onLongPressListener.onLongPress(e);
                }
            }
        });
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public void setMaxZoom(float maxZoom) {
        // The stand-in does not zoom.
    }

    public float getZoom() {
        return 1f;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    public void enableAnnotationRendering(boolean annotationRendering) {
        // The stand-in draws no page content, so no annotations either.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded == null || getWidth() == 0) {
            return;
        }
        // The shown pages form a strip, side by side when swiping horizontally, fitted by the policy
        // and centred; the offsets are where the strip starts.
        float stripWidth = loaded.swipeHorizontal ? shownPages : 1;
        float stripHeight = (loaded.swipeHorizontal ? 1 : shownPages) * pageRatio;
        float byWidth = getWidth() / stripWidth;
        float byHeight = getHeight() / stripHeight;
        float pageWidth = loaded.fitPolicy == FitPolicy.WIDTH ? byWidth : Math.min(byWidth, byHeight);
        float pageHeight = pageWidth * pageRatio;
        currentXOffset = Math.max(0, (getWidth() - stripWidth * pageWidth) / 2);
        currentYOffset = Math.max(0, (getHeight() - stripHeight * pageWidth) / 2);
        canvas.drawColor(Color.GRAY);
        for (int i = 0; i < shownPages; i++) {
            float left = currentXOffset + (loaded.swipeHorizontal ? i * pageWidth : 0);
            float top = currentYOffset + (loaded.swipeHorizontal ? 0 : i * pageHeight);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nightMode ? Color.BLACK : Color.WHITE);
            canvas.drawRect(left, top, left + pageWidth, top + pageHeight, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(left, top, left + pageWidth, top + pageHeight, paint);
        }
        if (loaded.onDrawListener != null) {
            canvas.save();
            canvas.translate(currentXOffset, currentYOffset);
            loaded.onDrawListener.onLayerDrawn(canvas, pageWidth, pageHeight, 0);
            canvas.restore();
        }
    }

    public class Configurator {
        private final InputStream stream;
        private OnDrawListener onDrawListener;
        private OnTapListener onTapListener;
        private OnLongPressListener onLongPressListener;
        private OnErrorListener onErrorListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private FitPolicy fitPolicy = FitPolicy.WIDTH;
        private int[] pages;
        private boolean swipeHorizontal;

        private Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDrawListener = onDrawListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        public Configurator onLongPress(OnLongPressListener onLongPressListener) {
            this.onLongPressListener = onLongPressListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy fitPolicy) {
            this.fitPolicy = fitPolicy;
            return this;
        }

        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public void load() {
            PDFBoxResourceLoader.init(getContext().getApplicationContext());
            int count;
            try (PDDocument document = PDDocument.load(stream)) {
                count = document.getNumberOfPages();
                PDRectangle box = document.getPage(pages != null ? pages[0] : 0).getMediaBox();
                pageRatio = box.getHeight() / box.getWidth();
            } catch (Exception e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                } else {
                    Log.e("PDFView", "load", e);
                }
                return;
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            shownPages = pages != null ? pages.length : count;
            loaded = this;
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(count);
            }
            invalidate();
        }
    }
}
