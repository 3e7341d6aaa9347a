// Stand-in for the PDF view widget's tap listener (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
