/*
 * Per-record signature flags filled in during audit checks; a record counts as signed when either
 * signature is present.
 */
package com.siemens.dirxcommon.crypto.dsig;

public class Info {
    boolean hasIDSsignature=false;
    boolean hasClientSignature=false;
    boolean IDSsignatureValid=false;
    boolean clientSignatureValid=false;
    boolean isSigned() {
        return (hasIDSsignature || hasClientSignature);
    }
    /**
     * A missing signature never fails validity, so an unsigned record is valid.
     */
    boolean isValid(){
        boolean isValid=true;
        if (hasIDSsignature){
            if (!IDSsignatureValid){
                isValid=false;
            }
        }
        if (hasClientSignature){
            if (!clientSignatureValid){
                isValid=false;
            }
        }
        return isValid;
    }
}
