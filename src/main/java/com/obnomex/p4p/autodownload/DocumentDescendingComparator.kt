package com.obnomex.p4p.autodownload

import com.obnomex.p4p.model.PdfDocument

/** Newest issue first, as the framework sorts them */
class DocumentDescendingComparator : Comparator<PdfDocument> by PdfDocument.RELEASE_DATE_COMPARATOR
