package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Position report class A (message 3), laid out as message 1.
 */
public class Message3 extends Message1 {
}
