// Stand-in for the PDF view widget's load listener (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
