/*
 * Enum of diagnostic kinds whose toString returns the stored label, which matches each constant's
 * name.
 */
package br.zalbetix.types;

public enum TspdTipoComputerDiagnostic {
    Application("Application"),
    System ("System");

    private final String value;

    TspdTipoComputerDiagnostic(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
	    
}
