// Stand-in for the PDF view widget's draw listener (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
