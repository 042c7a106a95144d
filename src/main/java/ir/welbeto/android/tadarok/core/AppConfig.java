/*
 * Holds the user's settings, which are read once from a ConfigSource and then exposed through
 * getters. The constructor copies each value from the source and finishes by publishing the new
 * object as the static instance, so AppConfig.instance points at the most recently built config.
 */
package ir.welbeto.android.tadarok.core;

public class AppConfig {
	private boolean sellBeyondStock;
	private String sellMode;
	private boolean showKardex;
	private boolean showPersonReports;
	private boolean showStockCount;
	private boolean listOutOfStock;
	private boolean showRemainder;
	private String userLogin;
	/**
	 * This is null until the first AppConfig is constructed, and each later construction
	 * overwrites it. Code that reads it gets the last config built.
	 */
	public static AppConfig instance;

	public AppConfig(ConfigSource source) {
		this.userLogin = source.getUserLogin();
		this.sellMode = source.getSellMode();
		// Each right comes from its accessUser row (see the one source, ServerClient.loadAccessRights):
		// sellBeyondStock from scantNtt, showPersonReports from statement, listOutOfStock (goods at
		// or below zero) from showNttMinusSearchList and showStockCount from showNtt.
		this.sellBeyondStock = source.getSellBeyondStock();
		this.showPersonReports = source.getShowPersonReports();
		this.listOutOfStock = source.getListOutOfStock();
		this.showKardex = source.getShowKardex();
		this.showRemainder = source.getShowRemainder();
		this.showStockCount = source.getShowStockCount();
		// This runs after every field is assigned, so the object is published only once it is
		// completely filled.
		setInstance(this);
	}

	public void setInstance(AppConfig instance) {
		AppConfig.instance = instance;
	}

	public boolean getSellBeyondStock() {
		return sellBeyondStock;
	}

	public String getSellMode() {
		return sellMode;
	}

	public boolean getShowKardex() {
		return showKardex;
	}

	public boolean getShowPersonReports() {
		return showPersonReports;
	}

	public boolean getShowStockCount() {
		return showStockCount;
	}

	public boolean getListOutOfStock() {
		return listOutOfStock;
	}

	public boolean getShowRemainder() {
		return showRemainder;
	}

	public String getUserLogin() {
		return userLogin;
	}

	/**
	 * The constructor calls each of these getters exactly once. Later changes in the source are
	 * not seen by an existing AppConfig.
	 */
	public interface ConfigSource {
		boolean getListOutOfStock();

		String getSellMode();

		boolean getSellBeyondStock();

		boolean getShowPersonReports();

		boolean getShowKardex();

		boolean getShowStockCount();

		boolean getShowRemainder();

		String getUserLogin();
	}

}
