/*
 * Runs one Facebook action each time the step executes, against a FacebookManager instance found
 * by name. doAct resolves FacebookManagerName, Operation and OperationId, then dispatches
 * case-insensitively to the manager's sign-on, sign-out, URL, Graph query, permission and publish
 * methods. Scalar parameters are cached as raw objects and resolved against the context stack's
 * resolver on each read. Permissions and Params are stack definitions, evaluated through getData3
 * only when an operation needs them. Only HandleOpenUrl and VerifyPermissions return a boolean;
 * every other path returns empty data, and asynchronous results reach scripts through the
 * manager's handlers.
 */
package led.social;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Instance;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class FacebookOperation extends led.core.InstanceFactory {

    public FacebookOperation() {
        try {
            // Parsed once per factory; if parsing fails, the exception is reported and defaultData
            // stays null.
            defaultData = led.core.LedData.LedDataParser.parseXml(""
                + "<Defaults OperationId=\"\" Silent=\"N\"><Params t=\"types.EmptyData\"/></Defaults>");
        } catch (led.xml.LedXmlException e) {
            led.core.LedReporter.getReporter().reportException(e);
        }
    }
    private led.core.LedData defaultData;

    @Override
    public Instance instantiate(LedData instanceData, Instance parent) {
        // Each instance's data gets the parsed defaults (OperationId "", Silent "N", empty Params)
        // appended as a child before the instance is built.
        instanceData = instanceData.appendChild(defaultData);
        ScopedElement result = new FacebookOperationInstance(this, instanceData, parent);
        result.initialize();
        return result;
    }

    public static class FacebookOperationInstance extends led.core.ActStep implements led.core.LedDataSource {
        public FacebookOperationInstance(led.core.InstanceFactory type, led.core.LedData instanceData, Instance parent) {
            super(type, instanceData, parent);
        }

        // properties:

        private Object facebookManagerName;

        public LedData facebookManagerNameData(ValueResolver resolver) {
            if (facebookManagerName == null) {
                facebookManagerName = getParam("FacebookManagerName");
            }
            return resolveData(facebookManagerName, resolver);
        }

        public String facebookManagerName() {

            return resolveStringValue(facebookManagerNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "FacebookManagerName");
        }

        private Object operation;

        public LedData operationData(ValueResolver resolver) {
            if (operation == null) {
                operation = getParam("Operation");
            }
            return resolveData(operation, resolver);
        }

        public String operation() {

            return resolveStringValue(operationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }

        private Object appId;

        public LedData appIdData(ValueResolver resolver) {
            if (appId == null) {
                appId = getParam("AppId");
            }
            return resolveData(appId, resolver);
        }

        public String appId() {

            return resolveStringValue(appIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AppId");
        }

        private led.core.LedDataSupplier permissions;

        public led.core.LedDataSupplier permissions() {
            if (permissions == null) {
                // Permissions is a stack definition, not a plain parameter; the supplier is cached
                // once found, and a missing one is looked up again on every call.
                permissions = getStackDefinition("Permissions");
            }
            return permissions;
        }

        /**
         * Evaluates the supplier on each call. A missing Permissions definition throws a
         * RuntimeException that doAct does not catch, so SignOn, EnsurePermissions and
         * VerifyPermissions fail without it.
         */
        public led.core.LedData permissionsData() {
            led.core.LedDataSupplier dp = permissions();
            if (dp == null) {
                throw new RuntimeException("Failed to generate \"Permissions\" since it is null");
            }
            return dp.getData3();
        }

        private Object url;

        public LedData urlData(ValueResolver resolver) {
            if (url == null) {
                url = getParam("Url");
            }
            return resolveData(url, resolver);
        }

        public String url() {

            return resolveStringValue(urlData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Url");
        }

        private Object silent;

        public LedData silentData(ValueResolver resolver) {
            if (silent == null) {
                silent = getParam("Silent");
            }
            return resolveData(silent, resolver);
        }

        public boolean isSilent() {

            return resolveBoolean(silentData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Silent");
        }

        private Object graphPath;

        public LedData graphPathData(ValueResolver resolver) {
            if (graphPath == null) {
                graphPath = getParam("GraphPath");
            }
            return resolveData(graphPath, resolver);
        }

        public String graphPath() {

            return resolveStringValue(graphPathData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "GraphPath");
        }

        private Object query;

        public LedData queryData(ValueResolver resolver) {
            if (query == null) {
                query = getParam("Query");
            }
            return resolveData(query, resolver);
        }

        public String query() {

            return resolveStringValue(queryData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Query");
        }

        /**
         * Cached like permissions; paramsData is called only by the PublishToGraph branch of
         * doAct.
         */
        private led.core.LedDataSupplier params6;

        public led.core.LedDataSupplier params() {
            if (params6 == null) {
                params6 = getStackDefinition("Params");
            }
            return params6;
        }

        public led.core.LedData paramsData() {
            led.core.LedDataSupplier dp = params();
            if (dp == null) {
                throw new RuntimeException("Failed to generate \"Params\" since it is null");
            }
            return dp.getData3();
        }

        private Object operationId;

        public LedData operationIdData(ValueResolver resolver) {
            if (operationId == null) {
                operationId = getParam("OperationId");
            }
            return resolveData(operationId, resolver);
        }

        public String operationId() {

            return resolveStringValue(operationIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "OperationId");
        }

        /**
         * Only the two stack definitions are reachable by path lookup; scalar parameters are not
         * exposed here.
         */
        @Override
        public PathResolver.Match getMatchFor(String propertyName) {
            if ("Permissions".equals(propertyName)) {
                return new PathResolver.SimpleMatch(permissions(), false);
            }if ("Params".equals(propertyName)) {
                return new PathResolver.SimpleMatch(params(), false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> children = new ArrayList<Object>();
            if (permissions() != null) {
                children.add(permissions());
            }if (params() != null) {
                children.add(params());
            }
            return children;
        }

        /**
         * Turns the Permissions data into strings: a list yields the text of each child in order,
         * and anything else yields a one-element list. A list of "a" and "b" gives [a, b], and a
         * single "a" gives [a].
         */
        ArrayList<String> permissionList(LedData list) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (list instanceof led.core.LedData.LedDataList) {
               for (LedData permission : (List<LedData>) (List) list.getChildren()) {
                  permissions.add(permission.getText());
               }
            } else {
                permissions.add(list.getText());
            }
            return permissions;
        }

        @Override
        public led.core.LedData doAct() {

            // get the targeting facebook manager object...
            String objectPath = facebookManagerName();
            // The name is resolved through findSource; anything other than a
            // FacebookManagerInstance, including null, only logs a warning and returns empty data.
            Object source = findSource(objectPath);
            LogSink log = AppLogger.getInstance();
            if (!(source instanceof FacebookManager.FacebookManagerInstance)) {
                if (log.isEnabled()) {
                    String msg = "%s not a FacebookManagerInstance";
                    log.warn("", String.format(msg, objectPath));
                }
                return LedData.LedDataEmpty.empty();
            }
            FacebookManager.FacebookManagerInstance fb =
                (FacebookManager.FacebookManagerInstance) source;

            // Both values are resolved before dispatch, so OperationId is evaluated even for
            // operations that do not use it.
            String operation = operation();
            String operationId = operationId();
            if (operation.equalsIgnoreCase("SignOn")) {
                // AppId, Permissions and Silent are resolved only in this branch; the sign-on
                // outcome arrives through the manager's handlers, not the return value.
                fb.signIn(appId(),
                    permissionList(permissionsData()),
                    isSilent());
            } else if (operation.equalsIgnoreCase("SignOut")) {
                fb.signOut();
            } else if (operation.equalsIgnoreCase("HandleOpenUrl")) {
                    String url = url();
                    try {
                        // The manager reports every well-formed URL as handled; a malformed one is
                        // logged and the step falls through to empty data.
                        boolean handled = fb.handleOpenUrl(new java.net.URL(url));
                        return led.core.LedData.fromObject(handled);
                    } catch (MalformedURLException e) {
                        log.logThrowable("FacebookOperation.doAct:", e);
                    }
            } else if (operation.equalsIgnoreCase("Query")) {
                // The query string is used as the Graph path, and the call blocks until the
                // request finishes.
                fb.executeGraphRequest(query(), operationId);
            } else if (operation.equalsIgnoreCase("EnsurePermissions")) {
                fb.requestPublishPermissions(
                    permissionList(permissionsData()), operationId);
            } else if (operation.equalsIgnoreCase("VerifyPermissions")) {
                // The result is also kept in the verified field before being returned as boolean
                // data; it is false, for example, when nobody is signed on.
                verified = fb.hasPermissions(
                    permissionList(permissionsData()), operationId);
                return LedData.fromObject(verified);
            } else if (operation.equalsIgnoreCase("PublishToGraph")) {
                // Passes the Operation value as the operation name so the OnPublishCompleted
                // response echoes it back.
                fb.publishToFeed(graphPath(), paramsData(), operationId, operation);
            } else if (operation.equalsIgnoreCase("HandleDidBecomeActive")) {
                return LedData.LedDataEmpty.empty();
            } else {
                String msg = "Unknown facebook operation: %s";
                // Unknown names are reported through the context stack, and the step still returns
                // empty data.
                getRuntime().getContextStack().reportError(String.format(msg, operation));
            }
            return LedData.LedDataEmpty.empty();
        }
        /**
         * Holds the last VerifyPermissions result; doAct writes it and reads it only to build that
         * branch's return value.
         */
        private boolean verified;
    }
}
