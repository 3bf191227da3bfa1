/*
 * Declares one operation that turns a raw List into an Object result.
 */
package app.api;

import java.util.List;

public interface ListTransformer {

  Object transform(List list);
}
