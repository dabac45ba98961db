/*
 * Gives Hibernate access through the injected JPA objects by unwrapping them: the EntityManager
 * into a Session and the factory into SessionFactoryImplementor.
 */
package com.af.v4.system.common.jpa.session;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.stereotype.Component;

/** 提供当前事务的 Hibernate Session 及 SessionFactory **/
@Component
public class SessionPool {

    private final EntityManager entityManager;

    private final EntityManagerFactory entityManagerFactory;

    public SessionPool(EntityManager entityManager, EntityManagerFactory entityManagerFactory) {
        this.entityManager = entityManager;
        this.entityManagerFactory = entityManagerFactory;
    }

    /**
     * Unwraps on every call without caching, so callers get the session that the EntityManager is
     * bound to at that moment.
     */
    public Session getSession() {
        return entityManager.unwrap(Session.class);
    }

    public SessionFactoryImplementor getSessionFactory() {
        return entityManagerFactory.unwrap(SessionFactoryImplementor.class);
    }
}
