// Stand-in for ADG's constants (outside code that cannot be had here): the error codes the app tells apart.
package com.socdm.d.adgeneration;

public class ADGConsts {
    private ADGConsts() {
    }

    public enum ADGErrorCode {
        NO_AD,
        EXCEED_LIMIT,
        NEED_CONNECTION
    }
}
