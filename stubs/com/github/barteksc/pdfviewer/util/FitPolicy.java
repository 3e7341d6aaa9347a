// Stand-in for the PDF view widget's fit policy (part of the PDFView stand-in, see PDFView.java).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, BOTH
}
