/*
 * Static switches for the traced handler, @Async steps, and blocking on non-blocking threads.
 */
package valvadex.spring2_1;

public class WeaveConf {
	public static boolean springboot_reactor_handler_enabled = true;
	public static boolean springboot_async_annotation_enabled = true;
	public static boolean trace_mono_just_block_enabled = false;
}
