package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.signature.SignatureGenerator;

public class CadesSignatureGenerator extends SignatureGenerator<CadesSignatureOptions> {

    @Override
    public void sign(CadesSignatureOptions options) {
        throw new UnsupportedOperationException("Delivered by the CAdES issue.");
    }

    @Override
    public void updateSign(CadesSignatureOptions options) {
        throw new UnsupportedOperationException("Delivered by the CAdES issue.");
    }
}
