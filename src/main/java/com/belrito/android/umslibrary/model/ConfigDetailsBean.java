/*
 * Holds the app's service configuration and builds it from a Gson JSON tree. The nested
 * deserializer reads everything from a "config" object: version and name, message-gateway
 * credentials, domain and connection flags, dialing options under services, and hub urls and
 * metrics under uchub. Keys that are absent leave the bean's field defaults untouched. Hub values
 * go into a nested detail object that getHubConfigDetail creates on first access, so neither
 * callers nor the parser get null from it.
 */
package com.belrito.android.umslibrary.model;

import com.belrito.android.umslibrary.logger.Log;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Configuration details model
 */
public class ConfigDetailsBean {

	private int version;
	private String name;
	private String username;
	private String password;
	/**
	 * No JSON key sets this, so it keeps its default unless a caller changes it.
	 */
	private String companyName = "BelriTo";

	// native calling
	private boolean nativeCallingEnabled = false;
	// callback
	private boolean callBackEnabled = true;
	// call through
	private boolean callThroughEnabled = true;

	/**
	 * Primitive fields without initializers stay false or 0 when their keys are absent.
	 */
	private boolean messageGatewayEnabled;
	private String domainName;
	private String domainDNSMethod;
	private int domainPort;
	private String serviceType;
	
	private boolean secure;
	private String context;

	/**
	 * Turned on only by an "enabled" value in the uchub section.
	 */
	private boolean uchubEnabled = false;
	/**
	 * Created lazily; read it through getHubConfigDetail rather than through the field.
	 */
	private UCHubConfigDetail hubConfigDetail;
	private String defaultCallingService;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMessageGatewayEnabled() {
		return messageGatewayEnabled;
	}

	public void setMessageGatewayEnabled(boolean messageGatewayEnabled) {
		this.messageGatewayEnabled = messageGatewayEnabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainDNSMethod() {
		return domainDNSMethod;
	}

	public void setDomainDNSMethod(String domainDNSMethod) {
		this.domainDNSMethod = domainDNSMethod;
	}

	public int getDomainPort() {
		return domainPort;
	}

	public void setDomainPort(int domainPort) {
		this.domainPort = domainPort;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCallThroughEnabled(boolean callThroughEnabled) {
		this.callThroughEnabled = callThroughEnabled;
	}

	public void setCallBackEnabled(boolean callBackEnabled) {
		this.callBackEnabled = callBackEnabled;
	}

	public boolean isCallThroughEnabled() {
		return callThroughEnabled;
	}

	public boolean isCallBackEnabled() {
		return callBackEnabled;
	}

	public void setNativeCallingEnabled(boolean nativeCallingEnabled) {
		this.nativeCallingEnabled = nativeCallingEnabled;
	}

	public boolean isNativeCallingEnabled() {
		return nativeCallingEnabled;
	}

	public void setDefaultCallingService(String defaultCallingService) {
		this.defaultCallingService = defaultCallingService;
	}

	public String getDefaultCallingService() {
		return defaultCallingService;
	}

	public boolean isUchubEnabled() {
		return uchubEnabled;
	}

	public void setUchubEnabled(boolean uchubEnabled) {
		this.uchubEnabled = uchubEnabled;
	}

	/**
	 * Creates the detail on first call, so it never returns null; the deserializer's chained
	 * setter calls depend on this.
	 */
	public UCHubConfigDetail getHubConfigDetail() {
		checkAndCreateHubConfigDetail();
		return hubConfigDetail;
	}

	public void setHubConfigDetail(UCHubConfigDetail hubConfigDetail) {
		this.hubConfigDetail = hubConfigDetail;
	}

	/**
	 * An existing detail, including one passed to setHubConfigDetail, is kept as is.
	 */
	public void checkAndCreateHubConfigDetail() {
		if (this.hubConfigDetail == null) {
			this.hubConfigDetail = new UCHubConfigDetail();
		}
	}

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Private, so only code inside this class, such as the nested deserializer, can set the
	 * service type.
	 */
	private void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}



	/**
	 * Gson hands it the whole document object; the bean's content sits under that object's
	 * "config" key.
	 */
	public static class ConfigDetailsDeserializer implements
			JsonDeserializer<ConfigDetailsBean> {

		/**
		 * The log tag is the outer class's fully qualified name.
		 */
		private static final String TAG = ConfigDetailsBean.class.getName();

		/**
		 * Example: {"config":{"version":3,"message-gateway":{"domain":{"port":5222}}}} yields
		 * version 3, domainPort 5222, callback and call-through still true, native calling, secure
		 * and uchub still false, and a null name.
		 */
		@Override
		public ConfigDetailsBean deserialize(JsonElement jsonElement,
				Type type, JsonDeserializationContext jsonDeserializationContext)
				throws JsonParseException {
			// Only a Java null yields null; any other element is read as an object.
			if (jsonElement == null) {
				return null;
			} else {
				// Created before parsing so its field defaults survive wherever a key is absent.
				ConfigDetailsBean configDetailsBean = new ConfigDetailsBean();
				JsonObject config = jsonElement.getAsJsonObject();
				// The top-level object must hold a "config" object; every later lookup is relative
				// to it.
				config = config.getAsJsonObject("config");

				// version is read without a presence check, so the config must contain it as a
				// number.
				JsonElement merckSupportVersion = config.get("version");
				configDetailsBean.setVersion(merckSupportVersion.getAsInt());

				// The single variable is reused for each lookup and checked for null before every
				// conversion.
				merckSupportVersion = config.get("name");
				if (merckSupportVersion != null) {
					configDetailsBean
							.setName(merckSupportVersion.getAsString());
				}

				// Each section and key from here on is optional: when missing, the matching field
				// keeps its default.
				JsonObject msgGatewayConfig = config
						.getAsJsonObject("message-gateway");
				if (msgGatewayConfig != null) {
					merckSupportVersion = msgGatewayConfig.get("enabled");
					if (merckSupportVersion != null) {
						configDetailsBean.setMessageGatewayEnabled(merckSupportVersion
								.getAsBoolean());
					}

					// parse credentials tag under msgGatewayConfig
					JsonObject credentialsConfig = msgGatewayConfig
							.getAsJsonObject("credentials");
					// Credentials are copied into the bean as the strings given.
					if (credentialsConfig != null) {
						merckSupportVersion = credentialsConfig.get("username");
						if (merckSupportVersion != null) {
							configDetailsBean.setUsername(merckSupportVersion
									.getAsString());
						}
						merckSupportVersion = credentialsConfig.get("password");
						if (merckSupportVersion != null) {
							configDetailsBean.setPassword(merckSupportVersion
									.getAsString());
						}
					}

					// parse domain tag under msgGatewayConfig
					JsonObject domainConfig = msgGatewayConfig
							.getAsJsonObject("domain");
					if (domainConfig != null) {
						merckSupportVersion = domainConfig.get("name");
						if (merckSupportVersion != null) {
							configDetailsBean.setDomainName(merckSupportVersion
									.getAsString());
						}
						merckSupportVersion = domainConfig.get("dns-method");
						if (merckSupportVersion != null) {
							configDetailsBean
									.setDomainDNSMethod(merckSupportVersion
											.getAsString());
						}
						merckSupportVersion = domainConfig.get("port");
						if (merckSupportVersion != null) {
							configDetailsBean.setDomainPort(merckSupportVersion
									.getAsInt());
						}
						// srv-svc-name is stored as serviceType through the private setter.
						merckSupportVersion = domainConfig.get("srv-svc-name");
						if (merckSupportVersion != null) {
							configDetailsBean.setServiceType(merckSupportVersion.getAsString());
						}					}

					// secure and context sit directly under message-gateway, beside credentials
					// and domain, not inside domain.
					merckSupportVersion = msgGatewayConfig.get("secure");
					if (merckSupportVersion != null) {
						configDetailsBean.setSecure(merckSupportVersion
								.getAsBoolean());
					}
					merckSupportVersion = msgGatewayConfig.get("context");
					if (merckSupportVersion != null) {
						configDetailsBean.setContext(merckSupportVersion
								.getAsString());
					}
				}

				// parse services tag here
				JsonObject servicesConfig = config.getAsJsonObject("services");
				if (servicesConfig != null) {
					JsonObject dialing = servicesConfig.getAsJsonObject("dialing");
					if (dialing != null) {
						// Dialing keys use their own variable; values found overwrite the defaults
						// of native false and callback and call-through true.
						JsonElement merckSupportVersionTemp = dialing.get("native");
						if (merckSupportVersionTemp != null) {
							configDetailsBean.setNativeCallingEnabled(merckSupportVersionTemp
									.getAsBoolean());
						}
						merckSupportVersionTemp = dialing.get("callthrough");
						if (merckSupportVersionTemp != null) {
							configDetailsBean.setCallThroughEnabled(merckSupportVersionTemp
									.getAsBoolean());
						}

						merckSupportVersionTemp = dialing.get("callback");
						if (merckSupportVersionTemp != null) {
							configDetailsBean.setCallBackEnabled(merckSupportVersionTemp
									.getAsBoolean());
						}
						// The default service is kept as a plain string, with no check against the
						// three dialing flags.
						merckSupportVersionTemp = dialing.get("default");
						if (merckSupportVersionTemp != null) {
							configDetailsBean.setDefaultCallingService(merckSupportVersionTemp.getAsString());
						}
					}
				}


				//parse UC hub tag here
				JsonObject huboConfig = config.getAsJsonObject("uchub");
				if (huboConfig != null) {
					// Logs the whole uchub section at FINEST, so it only reaches the output in
					// debug mode.
					Log.d(TAG, "Parsing Config. Hub config found : "+huboConfig.toString());
					merckSupportVersion = huboConfig.get("enabled");
					if (merckSupportVersion != null) {
						configDetailsBean.setUchubEnabled(merckSupportVersion
								.getAsBoolean());
					}

					// hub login config
					JsonObject hubLoginConfig = huboConfig.getAsJsonObject("login");
					if (hubLoginConfig != null) {
						merckSupportVersion = hubLoginConfig.get("url");
						if (merckSupportVersion != null) {
							// The first hub value found creates the detail object through
							// getHubConfigDetail.
							configDetailsBean.getHubConfigDetail().setLoginUrl(merckSupportVersion.getAsString());
						}
					}

					// hub button config
					JsonObject hubButtonConfig = huboConfig.getAsJsonObject("settings");
					if (hubButtonConfig != null) {
						// The settings section's url is stored as the hub button url.
						merckSupportVersion = hubButtonConfig.get("url");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setHubButtonUrl(merckSupportVersion.getAsString());
						}
					}

					// contextual gadget config
					JsonObject contextualgadgetConfig = huboConfig.getAsJsonObject("contextual-gadget");
					if (contextualgadgetConfig != null) {
						merckSupportVersion = contextualgadgetConfig.get("url");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setContextualGadgetUrl(merckSupportVersion.getAsString());
						}
					}

					// metrics config
					JsonObject hubMetricsConfig = huboConfig.getAsJsonObject("metrics");
					if (hubMetricsConfig != null) {
						// A metrics section without enabled leaves metricsEnabled at its default
						// of true.
						merckSupportVersion = hubMetricsConfig.get("enabled");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setMetricsEnabled(merckSupportVersion.getAsBoolean());
						}
						// The three ids are kept as strings, copied as given.
						merckSupportVersion = hubMetricsConfig.get("serviceProviderId");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setServiceProviderId(merckSupportVersion.getAsString());
						}
						merckSupportVersion = hubMetricsConfig.get("resellerId");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setResellerId(merckSupportVersion.getAsString());
						}
						merckSupportVersion = hubMetricsConfig.get("companyId");
						if (merckSupportVersion != null) {
							configDetailsBean.getHubConfigDetail().setCompanyId(merckSupportVersion.getAsString());
						}
					}

				} else {
					Log.d(TAG, "Parsing Config. Hub config not found");
				}

				return configDetailsBean;
			}
		}
	}

	/**
	 * Filled one setter at a time by the deserializer; any url or id not in the JSON stays null.
	 */
	public static class UCHubConfigDetail {
		// settings parsed from the uchub section of the config:
		// login, settings and contextual-gadget urls, and metrics
		private String loginUrl;
		private String hubButtonUrl;
		private String contextualGadgetUrl;
		private String serviceProviderId;
		private String resellerId;
		private String companyId;
		/**
		 * Defaults to true, so metrics stay on unless the config sets enabled to false.
		 */
		private boolean metricsEnabled = true;

		/**
		 * Used by checkAndCreateHubConfigDetail to make an empty detail.
		 */
		public UCHubConfigDetail() {

		}

		public String getLoginUrl() {
			return loginUrl;
		}

		public void setLoginUrl(String loginUrl) {
			this.loginUrl = loginUrl;
		}

		public String getHubButtonUrl() {
			return hubButtonUrl;
		}

		public void setHubButtonUrl(String hubButtonUrl) {
			this.hubButtonUrl = hubButtonUrl;
		}

		public String getContextualGadgetUrl() {
			return contextualGadgetUrl;
		}

		public void setContextualGadgetUrl(String contextualGadgetUrl) {
			this.contextualGadgetUrl = contextualGadgetUrl;
		}

		public boolean isMetricsEnabled() {
			return metricsEnabled;
		}

		public void setMetricsEnabled(boolean metricsEnabled) {
			this.metricsEnabled = metricsEnabled;
		}

		public String getServiceProviderId() {
			return serviceProviderId;
		}

		public void setServiceProviderId(String serviceProviderId) {
			this.serviceProviderId = serviceProviderId;
		}

		public String getResellerId() {
			return resellerId;
		}

		public void setResellerId(String resellerId) {
			this.resellerId = resellerId;
		}

		public String getCompanyId() {
			return companyId;
		}

		public void setCompanyId(String companyId) {
			this.companyId = companyId;
		}
	}
}
