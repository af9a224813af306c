/* Stand-in for the host platform: a service the host starts and stops with its lifecycle. */
package kd.bos.framework.lifecycle;

public interface Service {

	String getName();

	void start();

	void stop();
}
