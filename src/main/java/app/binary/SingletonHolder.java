/*
 * Declares a synchronized static accessor for SingletonHolder that returns null.
 */
package app.binary;

public class SingletonHolder {

    public static synchronized SingletonHolder getInstance(){
        return null;
    }
}
