package com.obnomex.epaper.model;

import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;

/**
 * The all-in-one subscription: a valid subscriber login grants every issue of every group.
 */
public class AllInOneExternalAbo implements AboModel.DocAccess {
    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        return ExternalAbo.getFirstValidAbo() != null;
    }
}
