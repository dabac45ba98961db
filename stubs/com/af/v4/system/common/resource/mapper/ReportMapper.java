// Stand-in for the framework's resource module (ReportMapper): the report file report/NAME.xml of the class path.
package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

@Component
public class ReportMapper {
    public ReportResource getResource(String name) {
        return new ReportResource(name);
    }

    public static class ReportResource extends ClassPathResource {
        public ReportResource(String name) {
            super(name, "report/" + name + ".xml");
        }
    }
}
