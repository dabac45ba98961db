// Stand-in for the framework's logic module (LogicService): running a logic on another service (af-system's
// sendMessage pushes progress to users' browsers) is a host not rebuilt here; the call is logged only.
package com.af.v4.system.common.logic.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    public Object remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("remoteRun {}@{}: {}", logicName, serviceName, params);
        return null;
    }
}
