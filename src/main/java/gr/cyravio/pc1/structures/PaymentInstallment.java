package gr.cyravio.pc1.structures;

import gr.cyravio.pc1.statics.Strings;

public class PaymentInstallment {

	public String id;
	public String text;
	public String info;
	public float total;
	public float dosi;
	public float amount;
	public int value;
	
	/**
	 * Leaves every field unset: strings null, numbers zero.
	 */
	public PaymentInstallment() {
	}
	
	/**
	 * Parses one installment record from tagged text. Each missing tag becomes an empty string
	 * before parsing, so the result depends on how StringToFloat and StringToInt treat empty
	 * input. The &euro; entity is replaced by the € character in text and info only.
	 */
	public PaymentInstallment(String xml) {
		this.id = Strings.NullToEmpty(Strings.GetTagData(xml, "id"));
		this.text = Strings.NullToEmpty(Strings.GetTagData(xml, "text")).replace("&euro;", "\u20ac");
		this.info = Strings.NullToEmpty(Strings.GetTagData(xml, "info")).replace("&euro;", "\u20ac");
		this.total = Strings.StringToFloat(Strings.NullToEmpty(Strings.GetTagData(xml, "total")));
		this.dosi = Strings.StringToFloat(Strings.NullToEmpty(Strings.GetTagData(xml, "dosi")));
		this.amount = Strings.StringToFloat(Strings.NullToEmpty(Strings.GetTagData(xml, "amount")));
		this.value = Strings.StringToInt(Strings.NullToEmpty(Strings.GetTagData(xml, "value")));
	}

}
