// Stand-in for the host platform: a database instance of a data centre.
package kd.bos.dc.api.model;

public class DBInstance {
}
