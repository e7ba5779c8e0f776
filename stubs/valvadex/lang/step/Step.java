// Stand-in for the APM agent (the host), which cannot be had here: one step of a transaction.
package valvadex.lang.step;

public class Step {

    public int hash;
    public int start_time;
}
