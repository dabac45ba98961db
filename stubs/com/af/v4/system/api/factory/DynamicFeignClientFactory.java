// Stand-in for the framework's api module (DynamicFeignClientFactory): a Feign client to the service whose
// base URL the setting feign.url.SERVICE_NAME gives.
package com.af.v4.system.api.factory;

import feign.Feign;
import feign.jackson.JacksonDecoder;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class DynamicFeignClientFactory<T> {
    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    public T getFeignClient(Class<T> type, String serviceName) {
        String url = environment.getRequiredProperty("feign.url." + serviceName);
        return Feign.builder().decoder(new JacksonDecoder()).target(type, url);
    }
}
