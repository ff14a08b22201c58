package com.dalnovex.cloud.traces.example;

/**
 * Stand-ins for a caller's workflow model: the types a gravity node is called with. Only the
 * getters that the gravity node tags read are here.
 */
public class Workflow {

    /**
     * The gravity node tags call these getters by name through the request argument; renaming one
     * breaks its tag.
     */
    public static class NodeRequest {
        private final String uri;
        private final NodeDefinition nodeDefinition;

        public NodeRequest(String uri, NodeDefinition nodeDefinition) {
            this.uri = uri;
            this.nodeDefinition = nodeDefinition;
        }

        public String getUri() {
            return uri;
        }

        public NodeDefinition getNodeDefinition() {
            return nodeDefinition;
        }
    }

    /**
     * getId is declared here, not on NodeDefinition, so the nodeId tag must also find inherited
     * getters.
     */
    public static class BaseNode {
        private final String id;

        public BaseNode(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static class NodeDefinition extends BaseNode {
        private final String className;
        private final String method;

        public NodeDefinition(String id, String className, String method) {
            super(id);
            this.className = className;
            this.method = method;
        }

        public String getClassName() {
            return className;
        }

        public String getMethod() {
            return method;
        }
    }
}
