package br.zalbetix.impressao;

/**
 * Observacao do fisco do CFe-SAT (lista "listaObsFisco" do relatorio).
 */
public class TspdObsFiscoSat {

	private String xCampo;
	private String xTexto;

	public String getxCampo() {
		return xCampo;
	}

	public void setxCampo(String xCampo) {
		this.xCampo = xCampo;
	}

	public String getxTexto() {
		return xTexto;
	}

	public void setxTexto(String xTexto) {
		this.xTexto = xTexto;
	}
}
