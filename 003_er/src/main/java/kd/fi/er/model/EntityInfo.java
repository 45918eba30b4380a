/*
 * Holds an entity name, a select field string, an entry name, a source name and a status array,
 * built through the nested Builder. Each builder setter stores one value and returns the same
 * builder for chaining, and build() passes the builder to the private constructor, which copies
 * the values into public fields that stay writable.
 */
package kd.fi.er.model;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class EntityInfo {
    public String entityName;
    public String selectFiled;
    public String entryName;
    public String sourceName;
    public String[] status;

    private EntityInfo(Builder builder) {
        this.entityName = builder.entityName;
        this.selectFiled = builder.selectFiled;
        this.entryName = builder.entryName;
        this.sourceName = builder.sourceName;
        this.status = builder.status;
    }

    /**
     * Leaves out the status array; format indices 1 to 4 follow the four string fields in order.
     */
    public String toString() {
        return String.format("entityName:%1$s,selectFiled:%2$s,entryName:%3$s,sourceName:%4$s", new Object[] { this.entityName, this.selectFiled, this.entryName, this.sourceName });
    }

    public static final class Builder {
        private String entityName;
        private String selectFiled;
        private String entryName;
        private String sourceName;
        private String[] status;


    @SdkDeprecated
        public Builder() {
        }

    @SdkDeprecated
        public Builder entityName(String val) {
            this.entityName = val;
            return this;
        }

        public Builder selectFiled(String val) {
            this.selectFiled = val;
            return this;
        }

    @SdkDeprecated
        public Builder entryName(String val) {
            this.entryName = val;
            return this;
        }

    @SdkDeprecated
        public Builder sourceName(String val) {
            this.sourceName = val;
            return this;
        }

        /**
         * Stores the varargs array itself, so a caller that passes an existing array and later
         * changes it also changes the status of every EntityInfo built afterwards; calling with no
         * arguments gives an empty array, not null.
         */
        public Builder statusName(String... val) {
            this.status = val;
            return this;
        }

    @SdkDeprecated
        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
}
