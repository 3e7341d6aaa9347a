// Stand-in for the PDF view widget's long-press listener (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnLongPressListener {
    void onLongPress(MotionEvent e);
}
