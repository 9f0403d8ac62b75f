/*
 * Builds authenticated REST API clients for global, device and tenant endpoints from one set of
 * connection settings, and can turn those settings into a hash string. The settings are read first
 * from a classpath properties resource, then from system-or-environment lookups that fall back to
 * the file values. Each create method builds a fresh low-level client and wraps it by reflection
 * in the requested API class. The getOrCreate methods keep one wrapped instance per API class in
 * caches that fill on first use, so the settings must be in place before the first client is
 * requested.
 */
package com.honeywell.sentience.client;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.honeywell.sentience.global.iot.ApiClient;
import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.tenant.iot.apiclient.SystemCommandApi;
import com.honeywell.sentience.tenant.iot.apiclient.SystemPointsApi;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import net.sf.jabb.util.prop.PropertiesLoader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SentienceIotClientFactory {
    private String authTokenEndpoint;
    private String globalApiEndpoint;
    private String globalApiResourceId;
    private String appClientId;
    private String appClientSecret;
    private String systemGuid;
    private String systemAuthEndpoint;
    private String deviceId;
    private String deviceType;
    private String devicePrivateKey;
    private String deviceMessagingProtocol;
    /**
     * Fills on the first request for each API class by calling createTenantApiClient, which
     * derives the service id from the class name. The field is transient, so the reflection-based
     * equals, hashCode and toString below skip it.
     */
    private transient LoadingCache<Class<?>, Object> tenantApiClientCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<Class<?>, Object>() {
                @Override
                public Object load(Class<?> key) throws Exception {
                    return createTenantApiClient(key);
                }
            });

    /**
     * Caches global API wrappers built by createGlobalApiClient(Class), one per class. Entries are
     * never reloaded, so a setter call after the first lookup does not change the instance already
     * stored.
     */
    private transient LoadingCache<Class<?>, Object> globalApiClientCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<Class<?>, Object>() {
                @Override
                public Object load(Class<?> key) throws Exception {
                    return createGlobalApiClient(key);
                }
            });

    /**
     * Shared 128-bit MurmurHash3 function used by hashString and longHashString. Its 16-byte
     * output encodes to 24 Base64 characters.
     */
    private static final HashFunction hf = Hashing.murmur3_128();

    /**
     * Reads the default properties resource at the classpath root before the overrides are
     * applied.
     */
    public SentienceIotClientFactory() {
        this("/sentience.properties");
    }

    /**
     * A null resource name, or a resource that cannot be found, leaves every field null before the
     * override step, so the configuration can come entirely from system properties or the
     * environment. Only an I/O error while reading throws, wrapped as IllegalArgumentException.
     */
    public SentienceIotClientFactory(String propertiesResource) {
        if (propertiesResource != null) {
            Properties props = new Properties();
            try (InputStream inputStream = getClass().getResourceAsStream(propertiesResource)) {
                if (inputStream != null) {
                    props.load(inputStream);
                    this.authTokenEndpoint = props.getProperty("sentience.authTokenEndpoint");
                    this.globalApiEndpoint = props.getProperty("sentience.globalApiEndpoint");
                    this.globalApiResourceId = props.getProperty("sentience.globalApiResourceId");
                    this.appClientId = props.getProperty("sentience.appClientId");
                    this.appClientSecret = props.getProperty("sentience.appClientSecret");
                    this.systemGuid = props.getProperty("sentience.systemGuid");
                    this.systemAuthEndpoint = props.getProperty("sentience.systemAuthEndpoint");
                    this.deviceId = props.getProperty("sentience.deviceId");
                    this.deviceType = props.getProperty("sentience.deviceType");
                    this.devicePrivateKey = props.getProperty("sentience.devicePrivateKey");
                    this.deviceMessagingProtocol = props.getProperty("sentience.deviceMessagingProtocol");
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot load configuration properties from: " + propertiesResource, e);
            }
        }

        // Each override lookup is given the file value as its fallback. A system or environment
        // setting therefore wins, and the file value survives only when neither is present.
        this.authTokenEndpoint = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceAuthTokenEndpoint", authTokenEndpoint);
        this.globalApiEndpoint = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceGlobalApiEndpoint", globalApiEndpoint);
        this.globalApiResourceId = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceGlobalApiResourceId", globalApiResourceId);
        this.appClientId = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceAppClientId", appClientId);
        this.appClientSecret = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceAppClientSecret", appClientSecret);
        this.systemGuid = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceSystemGuid", systemGuid);
        this.systemAuthEndpoint = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceSystemAuthEndpoint", systemAuthEndpoint);
        this.deviceId = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceDeviceId", deviceId);
        this.deviceType = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceDeviceType", deviceType);
        this.devicePrivateKey = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceDevicePrivateKey", devicePrivateKey);
        this.deviceMessagingProtocol = PropertiesLoader.getPropertyFromSystemOrEnv("sentienceDeviceMessagingProtocol", deviceMessagingProtocol);
    }


    protected GlobalApiClient createGlobalApiClient() {
        return new GlobalApiClient(authTokenEndpoint, globalApiResourceId, appClientId, appClientSecret, globalApiEndpoint);
    }

    protected DeviceGlobalApiClient createDeviceGlobalApiClient() throws ApiException {
        return new DeviceGlobalApiClient(systemAuthEndpoint, deviceId, deviceType, devicePrivateKey, globalApiEndpoint);
    }

    /**
     * Requires apiClass to have a public constructor that takes the global ApiClient type, since
     * getConstructor finds public constructors only. Any lookup or instantiation failure is
     * rethrown unchecked through Throwables.propagate, which wraps checked exceptions in a
     * RuntimeException.
     */
    protected <T> T createApiClient(GlobalApiClient apiClient, Class<T> apiClass) {
        try {
            Constructor<T> constructor = apiClass.getConstructor(ApiClient.class);
            return constructor.newInstance(apiClient);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    protected <T> T createDeviceApiClient(DeviceGlobalApiClient apiClient, Class<T> apiClass) {
        try {
            Constructor<T> constructor = apiClass.getConstructor(ApiClient.class);
            return constructor.newInstance(apiClient);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Same reflective wrapping, but here the constructor must take the tenant package's ApiClient,
     * which TenantApiClient extends.
     */
    protected <T> T createApiClient(TenantApiClient apiClient, Class<T> apiClass) {
        try {
            Constructor<T> constructor = apiClass.getConstructor(com.honeywell.sentience.tenant.iot.ApiClient.class);
            return constructor.newInstance(apiClient);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Every call authenticates a new GlobalApiClient. Use getOrCreateGlobalApiClient to reuse one
     * instance per class.
     */
    public <T> T createGlobalApiClient(Class<T> apiClass) {
        return createApiClient(createGlobalApiClient(), apiClass);
    }

    /**
     * getUnchecked reports loader failures as Guava's UncheckedExecutionException. The unchecked
     * cast relies on the loader storing an instance of the key class.
     */
    public <T> T getOrCreateGlobalApiClient(Class<T> apiClass) {
        return (T)globalApiClientCache.getUnchecked(apiClass);
    }

    public <T> T createDeviceGlobalApiClient(Class<T> apiClass) throws ApiException {
        return createDeviceApiClient(createDeviceGlobalApiClient(), apiClass);
    }

    /**
     * Constructing TenantApiClient performs the service lookup and token request at once, so
     * network or authentication failures surface here as ApiException.
     */
    public <T> T createTenantApiClient(Class<T> apiClass, String apiServiceId) throws ApiException {
        TenantApiClient tenantApiClient = new TenantApiClient(authTokenEndpoint, globalApiResourceId, appClientId, appClientSecret, globalApiEndpoint, systemGuid, apiServiceId);
        return createApiClient(tenantApiClient, apiClass);
    }

    /**
     * Maps the API class's simple name to a tenant service id. Two names are special-cased; any
     * other name has a trailing "Api" removed and "Service" appended. For example, AlarmsApi gives
     * AlarmsService, and a name without the suffix, such as Foo, gives FooService.
     */
    public <T> T createTenantApiClient(Class<T> apiClass) throws ApiException {
        String apiName = apiClass.getSimpleName();
        String serviceId;
        // Names are compared by simple name only, so a class with the same simple name in another
        // package gets the same service id.
        if (SystemCommandApi.class.getSimpleName().equals(apiName)) {
            serviceId = "SystemCommand";
        } else
        if (SystemPointsApi.class.getSimpleName().equals(apiName)) {
            serviceId = "PointsControlService";
        } else
        {
            serviceId =  StringUtils.removeEnd(apiName, "Api") + "Service";
        }
        return createTenantApiClient(apiClass, serviceId);
    }

    /**
     * Although this method declares ApiException, failures from createTenantApiClient arrive
     * wrapped in UncheckedExecutionException by getUnchecked.
     */
    public <T> T getOrCreateTenantApiClient(Class<T> apiClass) throws ApiException {
        return (T)tenantApiClientCache.getUnchecked(apiClass);
    }

    public DeviceMessagingClient createDeviceMessagingClient() throws ApiException {
        return new DeviceMessagingClient(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public int hashCode() {
        // Reflection-based hashing and equality cover the configuration strings but skip the
        // transient caches and the static hash function. Two factories with identical settings are
        // therefore equal even when their caches differ.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    /**
     * Joins all eleven settings in a fixed order with "|" separators. A null setting appears as
     * the text "null", so an unset field and one set to the string "null" produce the same result.
     */
    public String configurationString() {
        return "" + authTokenEndpoint + "|" + globalApiEndpoint + "|" + globalApiResourceId
                + "|" + appClientId + "|" + appClientSecret
                + "|" + systemGuid + "|" + systemAuthEndpoint
                + "|" + deviceId + "|" + deviceType + "|" + devicePrivateKey
                + "|" + deviceMessagingProtocol;
    }

    /**
     * Hashes the joined settings to 16 bytes and Base64-encodes them into 24 characters ending in
     * "==". It then swaps '+' and '/' for '-' and '_' so the result fits in URL paths; the padding
     * is kept.
     */
    public String hashString() {
        byte[] bytes = hf.hashString(configurationString(), StandardCharsets.UTF_8).asBytes();
        return new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8).replace('+', '-').replace('/', '_');
    }

    /**
     * Hashes the two halves of the settings string separately and joins the digests, giving 32
     * bytes and 44 encoded characters with one '=' pad. For an 11-character string, mid is 5, so
     * the halves are characters 0–4 and 5–10.
     */
    public String longHashString() {
        String config = configurationString();
        int mid = config.length()/2;
        byte[] bytes1 = hf.hashString(config.substring(0, mid), StandardCharsets.UTF_8).asBytes();
        byte[] bytes2 = hf.hashString(config.substring(mid), StandardCharsets.UTF_8).asBytes();
        // Copies the first digest into a 32-byte array, then places the second digest after it at
        // offset 16.
        byte[] bytes = Arrays.copyOf(bytes1, bytes1.length + bytes2.length);
        System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
        return new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8).replace('+', '-').replace('/', '_');
    }

    public String getAuthTokenEndpoint() {
        return authTokenEndpoint;
    }

    /**
     * Setters change only the fields. Clients already held in either cache keep the settings they
     * were built with.
     */
    public void setAuthTokenEndpoint(String authTokenEndpoint) {
        this.authTokenEndpoint = authTokenEndpoint;
    }

    public String getGlobalApiEndpoint() {
        return globalApiEndpoint;
    }

    public void setGlobalApiEndpoint(String globalApiEndpoint) {
        this.globalApiEndpoint = globalApiEndpoint;
    }

    public String getGlobalApiResourceId() {
        return globalApiResourceId;
    }

    public void setGlobalApiResourceId(String globalApiResourceId) {
        this.globalApiResourceId = globalApiResourceId;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public void setAppClientId(String appClientId) {
        this.appClientId = appClientId;
    }

    public String getAppClientSecret() {
        return appClientSecret;
    }

    public void setAppClientSecret(String appClientSecret) {
        this.appClientSecret = appClientSecret;
    }

    public String getSystemGuid() {
        return systemGuid;
    }

    public void setSystemGuid(String systemGuid) {
        this.systemGuid = systemGuid;
    }

    public String getSystemAuthEndpoint() {
        return systemAuthEndpoint;
    }

    public void setSystemAuthEndpoint(String systemAuthEndpoint) {
        this.systemAuthEndpoint = systemAuthEndpoint;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDevicePrivateKey() {
        return devicePrivateKey;
    }

    public void setDevicePrivateKey(String devicePrivateKey) {
        this.devicePrivateKey = devicePrivateKey;
    }

    public String getDeviceMessagingProtocol() {
        return deviceMessagingProtocol;
    }

    public void setDeviceMessagingProtocol(String deviceMessagingProtocol) {
        this.deviceMessagingProtocol = deviceMessagingProtocol;
    }
}
