/*
 * Holds the fields of one item to be printed as plain strings, each reachable through a getter and
 * setter pair with no validation, conversion or derived values. Callers fill the object through
 * the setters and read it back through the getters; no field depends on another, so the order of
 * calls does not matter.
 */
package br.zalbetix.impressao;

/**
 * The class has only the implicit no-argument constructor, so every field starts as null until its
 * setter is called, and a getter called first returns null.
 */
public class TspdItemImpressao {

    	/**
    	 * Quantities and amounts are kept as text, so any number formatting or parsing has to
    	 * happen in the code that sets or reads them.
    	 */
    	private String numeroitem;
	private String codigo;
	private String descricao;
	private String qtde;
	private String un;
        /**
         * These fields are never computed from each other here; for example vltotal is not derived
         * from qtde and vlunit, and whatever the caller sets is returned unchanged.
         */
        private String vlunit;
        private String vltotal;
        private String vltributacao;
        private String vldesc;
        private String vloutro;
        private String vlratdesc;
        private String vlratacres;
        private String vldesducissqn;
        private String vlbcissqn;
	/**
	 * infadprod is stored and returned like the others, with no length limit or trimming applied
	 * here.
	 */
	private String infadprod;
        
    
	public String getNumeroitem() {
		return numeroitem;
	}
	
	/**
	 * Setters store the given reference as is, accepting null or empty strings and overwriting any
	 * earlier value.
	 */
	public void setNumeroitem(String numeroitem) {
		this.numeroitem = numeroitem;
	}
	
	public String getCodigo() {
		return codigo;
	}
	
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public String getQtde() {
		return qtde;
	}
	
	public void setQtde(String qtde) {
		this.qtde = qtde;
	}
	
	public String getUn() {
		return un;
	}
	
	public void setUn(String un) {
		this.un = un;
	}

        public String getVlunit() {
            return vlunit;
        }

        public void setVlunit(String vlunit) {
            this.vlunit = vlunit;
        }

        public String getVltotal() {
            return vltotal;
        }

        public void setVltotal(String vltotal) {
            this.vltotal = vltotal;
        }

        public String getVltributacao() {
            return vltributacao;
        }

        public void setVltributacao(String vltributacao) {
            this.vltributacao = vltributacao;
        }

        public String getVldesc() {
            return vldesc;
        }

        public void setVldesc(String vldesc) {
            this.vldesc = vldesc;
        }

        public String getVloutro() {
            return vloutro;
        }

        public void setVloutro(String vloutro) {
            this.vloutro = vloutro;
        }

        public String getVlratdesc() {
            return vlratdesc;
        }

        public void setVlratdesc(String vlratdesc) {
            this.vlratdesc = vlratdesc;
        }

        public String getVlratacres() {
            return vlratacres;
        }

        public void setVlratacres(String vlratacres) {
            this.vlratacres = vlratacres;
        }

        public String getVldesducissqn() {
            return vldesducissqn;
        }

        public void setVldesducissqn(String vldesducissqn) {
            this.vldesducissqn = vldesducissqn;
        }

        public String getVlbcissqn() {
            return vlbcissqn;
        }

        public void setVlbcissqn(String vlbcissqn) {
            this.vlbcissqn = vlbcissqn;
        }

        public String getInfadprod() {
            return infadprod;
        }

        public void setInfadprod(String infadprod) {
            this.infadprod = infadprod;
        }
}
