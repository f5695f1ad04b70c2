package br.zalbetix.impressao;

/**
 * Forma de pagamento exibida na impressao (lista "pagamentos" dos relatorios).
 */
public class TspdPagamentoImpressao {

	private String formaPagamento;
	private String valorPago;

	public String getFormaPagamento() {
		return formaPagamento;
	}

	public void setFormaPagamento(String formaPagamento) {
		this.formaPagamento = formaPagamento;
	}

	public String getValorPago() {
		return valorPago;
	}

	public void setValorPago(String valorPago) {
		this.valorPago = valorPago;
	}
}
