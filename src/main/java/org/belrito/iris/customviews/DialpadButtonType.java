/*
 * Lists the twelve dialpad buttons, each with an index from 0 to 11 in declared order and a string
 * id. size() gives the count of constants, currently twelve.
 */
package org.belrito.iris.customviews;

public enum DialpadButtonType {

	BTN_1(0, "btn_1_id"), 
	BTN_2(1, "btn_2_id"), 
	BTN_3(2, "btn_3_id"), 
	BTN_4(3, "btn_4_id"), 
	BTN_5(4, "btn_5_id"), 
	BTN_6(5, "btn_6_id"), 
	BTN_7(6, "btn_7_id"), 
	BTN_8(7, "btn_8_id"), 
	BTN_9(8, "btn_9_id"), 
	BTN_10(9, "btn_*_id"), 
	BTN_11(10, "btn_0_id"), 
	BTN_12(11, "btn_#_id");

	private final int id;
	private final String btnId;

	private DialpadButtonType(int i, String btnId) {
		this.id = i;
		this.btnId = btnId;
	}

	public static int size() {
		return DialpadButtonType.values().length;
	}

	public int getId() {
		return id;
	}

	public String getBtnId() {
		return btnId;
	}

}
