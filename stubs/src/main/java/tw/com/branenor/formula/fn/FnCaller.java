// Stand-in for the separate formula module: the rule code only binds an FnCaller bean as the rule
// global fn and calls none of its members.
package tw.com.branenor.formula.fn;

public class FnCaller {}
