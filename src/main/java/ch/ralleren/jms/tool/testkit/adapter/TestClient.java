package ch.ralleren.jms.tool.testkit.adapter;

/**
 * A test program's client: a string producer or consumer.
 */
public interface TestClient {
	public void start();

	public void stop();

	public void usage(String error);
}
