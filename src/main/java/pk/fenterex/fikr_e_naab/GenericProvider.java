/*
 * A FileProvider subclass that adds nothing, so all provider behavior is inherited.
 */
package pk.fenterex.fikr_e_naab;

import android.support.v4.content.FileProvider;

public class GenericProvider extends FileProvider{

}
