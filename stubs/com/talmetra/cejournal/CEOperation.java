/* Stand-in for one recorded operation of the host's scene journal: plain; legacy handlers receive it. */
package com.talmetra.cejournal;

public class CEOperation {
}
