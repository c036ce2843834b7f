package com.fr.function;

/**
 * The function SEQ(): numbers in sequence within one calculation. The numbers given so far are
 * kept on the calculator under SEQMAP; removing them starts the sequence again.
 */
public class SEQ {

    /**
     * The key the numbers given so far are kept under on the calculator.
     */
    public static final String SEQMAP = "SEQMAP";

    private SEQ() {
    }
}
