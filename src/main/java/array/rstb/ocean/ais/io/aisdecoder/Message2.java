package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Position report class A (message 2), laid out as message 1.
 */
public class Message2 extends Message1 {
}
