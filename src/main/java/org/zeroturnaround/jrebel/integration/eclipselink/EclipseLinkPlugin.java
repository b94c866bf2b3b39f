/*
 * Registers JRebel integration processors for EclipseLink JPA deployment, factory, manager,
 * weaving, logging, project, metadata and JAXB classes, and for WebLogic and WebSphere Liberty
 * persistence-unit and web-module classes. preinit runs the registrations, and each pairs a class
 * name, or an array of names, with a new processor instance. checkDependencies enables the plugin
 * only where EclipseLink's EntityManagerFactoryProvider class file can be found. The remaining
 * methods return the plugin's id, display name and HTML description; author and website are null.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.DefaultSessionLogCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.EntityManagerImplCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.EntityManagerSetupImplCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.JAXBCheckerCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.JAXBContextCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.JPAInitializerCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.MetadataProcessorCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.MetadataProjectCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.PersistenceInitializationHelperCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.PersistenceProviderCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.PersistenceUnitProcessorCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.PersistenceWeaverCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.ProjectCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.SEPersistenceUnitInfoCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.weblogic.BasePersistenceUnitInfoCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.weblogic.WebAppModuleCBP;
import org.zeroturnaround.jrebel.integration.eclipselink.cbp.wlp.JPAPUnitInfoCBP;

public class EclipseLinkPlugin implements Plugin {

  /**
   * Also serves as the logger name for every class shown here, so one log level covers the
   * plugin's reload messages.
   */
  public static final String PRODUCT_PREFIX = "EclipseLink";

  @Override
  public void preinit() {
    // Each registration that passes a class loader passes this plugin's own loader, the one that
    // loaded the processor classes.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.jpa.PersistenceProvider", new PersistenceProviderCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.deployment.PersistenceInitializationHelper", new PersistenceInitializationHelperCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl", new EntityManagerSetupImplCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.metadata.MetadataProject", new MetadataProjectCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.deployment.JPAInitializer", new JPAInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl", new EntityManagerFactoryImplCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.EntityManagerImpl", new EntityManagerImplCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.weaving.PersistenceWeaver", new PersistenceWeaverCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor", new PersistenceUnitProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo", new SEPersistenceUnitInfoCBP());
    // A single processor instance is shared by both WebLogic persistence-unit class names, so
    // whichever of the two a server provides gets the same handling.
    integration.addIntegrationProcessor(cl, new String[] {
        "weblogic.persistence.BasePersistenceUnitInfo",
        "weblogic.deployment.BasePersistenceUnitInfoImpl"
    }, new BasePersistenceUnitInfoCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppModule", new WebAppModuleCBP());
    // The level is read once, during preinit. If info logging is off then, the DefaultSessionLog
    // processor is never registered, and raising the level later does not add it.
    if (LoggerFactory.getLogger(PRODUCT_PREFIX).isInfoEnabled()) {
      integration.addIntegrationProcessor(cl, "org.eclipse.persistence.logging.DefaultSessionLog", new DefaultSessionLogCBP());
    }
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.sessions.Project", new ProjectCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.internal.jpa.metadata.MetadataProcessor", new MetadataProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.jaxb.JAXBContext", new JAXBContextCBP());
    // One checker instance covers both the JAXB marshaller and the unmarshaller.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.eclipse.persistence.jaxb.JAXBMarshaller",
        "org.eclipse.persistence.jaxb.JAXBUnmarshaller"
    }, new JAXBCheckerCBP());

    // avoid duplicate patching on WLP
    integration.addIntegrationProcessor("com.ibm.ws.jpa.management.JPAPUnitInfo", new JPAPUnitInfoCBP().withDuplicatePatchingProtection());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Looks for the class file through the resource source without loading the class; a null
    // resource means EclipseLink is absent and the plugin is skipped.
    return crs.getClassResource("org.eclipse.persistence.internal.jpa.EntityManagerFactoryProvider") != null;
  }

  @Override
  public String getId() {
    return "eclipselink_plugin";
  }

  @Override
  public String getName() {
    return "EclipseLink plugin";
  }

  @Override
  public String getDescription() {
    return "<li>Reloads an EntityManagerFactory when any of the mapping files or annotated entity classes changes.</li>"
        + "<li>When an entity class is reloaded the corresponding cache entries are flushed.</li>";
  }

  @Override
  public String getAuthor() {
    // No author or website is reported, so both getters return null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
