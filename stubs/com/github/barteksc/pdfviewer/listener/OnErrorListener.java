// Stand-in for the PDF view widget's error listener (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
