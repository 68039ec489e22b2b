/*
 * Base backend in which every method is an empty no-op; NtModule calls these, and a subclass
 * overrides the ones it supports.
 */
package com.solsavio;

public class NtModuleImpl {
	public void AppStartup(String msgContent) {
	}
	public void AuthLogin(String msgContent) {
	}
	public void AuthLogout(String msgContent) {
	}
	public void SwitchAccount(String msgContent) {
	}
	public void BuyProduct(String msgContent) {
	}
	public void GetProductData(String msgContent) {
	}
	public void GameEvent(String msgContent) {
	}
	public void showExitDialog() {
	}
	public void reinitialize() {
	}
}
