/*
 * Checked exception declaring no members, so callers must catch or declare it.
 */
package mobi.rennovik.common.volume;

public class NoVolumeMountedException extends Exception {

}
