package ir.welbeto.android.tadarok.core;

/**
 * Holds settings copied once from a ConfigSource; there are no setters, so values stay fixed after
 * construction.
 */
public class AppConfig {
	private boolean enabled;
	private String url;
	private boolean debug;
	private boolean secure;
	private boolean verbose;
	private boolean logging;
	private boolean cacheEnabled;
	private String label;
	public static AppConfig instance;

	public AppConfig(ConfigSource source) {
		this.label = source.getLabel();
		this.url = source.getUrl();
		// The source's getter names do not say which right each returns (see its one caller,
		// ServerClient.loadAccessRights): getVerbose() is selling beyond stock (scantNtt),
		// getLogging() the person reports (statement), getEnabled() listing goods at or below zero
		// (showNttMinusSearchList) and getSecure() the stock counts (showNtt). Each goes to the
		// field that the screens read for that right.
		this.enabled = source.getVerbose();
		this.secure = source.getLogging();
		this.logging = source.getEnabled();
		this.debug = source.getDebug();
		this.cacheEnabled = source.getCacheEnabled();
		this.verbose = source.getSecure();
		// Every new AppConfig replaces the static instance, so the most recently constructed one
		// is what code reaching it through the static field sees.
		setInstance(this);
	}

	public void setInstance(AppConfig instance) {
		AppConfig.instance = instance;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public String getUrl() {
		return url;
	}

	public boolean getDebug() {
		return debug;
	}

	public boolean getSecure() {
		return secure;
	}

	public boolean getVerbose() {
		return verbose;
	}

	public boolean getLogging() {
		return logging;
	}

	public boolean getCacheEnabled() {
		return cacheEnabled;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Supplies the values the constructor reads once; later changes in the source are not seen by
	 * an existing AppConfig.
	 */
	public interface ConfigSource {
		boolean getEnabled();

		String getUrl();

		boolean getVerbose();

		boolean getLogging();

		boolean getDebug();

		boolean getSecure();

		boolean getCacheEnabled();

		String getLabel();
	}

}
