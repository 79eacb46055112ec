/*
 * Holds seven int values, V, T, ST, NOE, W, OER and LI, each with its own getter and setter and
 * each 0 until set; the class itself extends BaseResponse.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class CheckAppVersionResponseData extends BaseResponse {
	private int V;
	private int T;
	private int ST;
	private int NOE;
	private int W;
	private int OER;
	private int LI;
	public int getV() {
		return V;
	}
	public void setV(int v) {
		V = v;
	}
	public int getT() {
		return T;
	}
	public void setT(int t) {
		T = t;
	}
	public int getST() {
		return ST;
	}
	public void setST(int sT) {
		ST = sT;
	}
	public int getNOE() {
		return NOE;
	}
	public void setNOE(int nOE) {
		NOE = nOE;
	}
	public int getW() {
		return W;
	}
	public void setW(int w) {
		W = w;
	}
	public int getOER() {
		return OER;
	}
	public void setOER(int oER) {
		OER = oER;
	}
	public int getLI() {
		return LI;
	}
	public void setLI(int lI) {
		LI = lI;
	}
}
