/*
 * Schema version labels, each paired with the manual version it belongs to; toString returns the
 * label and getVersaoManual returns the paired value.
 */
package br.zalbetix.types;

 /** 
 * @Projeto: Neverstop
 */	
public enum TspdVersaoEsquema {
    /**
     * Several schemas share one manual version; for example, pl_008a through pl_008f all return
     * vm50a, so the manual version cannot identify a single schema.
     */
    pl_007a("pl_007a", "vm50"),
    pl_008a("pl_008a", "vm50a"),
    pl_008b("pl_008b", "vm50a"),
    pl_008c("pl_008c", "vm50a"),
    pl_008d("pl_008d", "vm50a"),
    pl_008e("pl_008e", "vm50a"),
    pl_008f("pl_008f", "vm50a"),
    pl_008g("pl_008g", "vm50b"),
    pl_008h("pl_008h", "vm50b"),
    pl_008i("pl_008i", "vm50b"),
    pl_008i1("pl_008i1", "vm50b"),
    pl_009("pl_009", "vm60");

    
    private String descricao;
    private String versaoManual;

    TspdVersaoEsquema(String descricao, String versaoManual){
        this.descricao = descricao;
        this.versaoManual = versaoManual;
    }

    @Override
    public String toString() {
        return this.descricao;
    }

    public String getVersaoManual() {
        return versaoManual;
    }
}
