/*
 * Hands out reusable instances of one class, created through newInstance and tracked in a free
 * list and a used list. acquire first reclaims used objects whose isFree returns true, calling
 * reset on each, and grows the pool only when none could be reclaimed. Pooled objects are cast to
 * Poolable, so the class must implement it.
 */
package unnamed;

public class ObjPool{
    private ObjectList freeObjs;
    private ObjectList usedObjs;
    private Class objClass;
    private int poolSize; // initial size of the pool
    
    public ObjPool( Class objClass, int initialPoolSize ) {
        this.objClass = objClass;
        this.poolSize = initialPoolSize;

        freeObjs = new ObjectList( poolSize, 50, "ObjPool.freeObjs" );
        usedObjs = new ObjectList( poolSize, 50, "ObjPool.usedObjs" );

        fillPool( poolSize );
    }

    /*---------------------------------------------------------------
     * Returns an instance of this poolable object.
     ---------------------------------------------------------------*/    
    public final Object acquire() {
        int i;
        Poolable obj;

        if ( freeObjs.size == 0 ) { // no free objects
            // compact the used objects list, and release free objects
            for ( i = usedObjs.size - 1; i >= 0; i-- ) {
                obj = (Poolable)usedObjs.get( i );
                if ( obj.isFree() ) {
                    usedObjs.removeAt( i );
                    freeObjs.add( obj );
                    obj.reset();
                }
            }
        }

        if ( freeObjs.size == 0 ) { // pool got too empty
            // Grows by half the initial size, at least one: an initial size of 10 gives 5, and 1
            // gives 1.
            fillPool( Math.max( poolSize >> 1, 1 ) );
        }

        // Takes the last free object and moves it to the used list, where a later acquire can
        // reclaim it once isFree returns true.
        i = freeObjs.size;
        Object freeObj = freeObjs.get( i - 1 );
        freeObjs.removeAt( i - 1 );
        usedObjs.add( freeObj );

        return freeObj;
    }
    
    /*---------------------------------------------------------------
     * Fills the pool with [newObjects] extra objects.
     ---------------------------------------------------------------*/
    private void fillPool( int newObjects ) {
        try {
            int c;
            for ( c = 0; c < newObjects; c++ ) {
                // Needs a no-argument constructor that newInstance can call; on failure the
                // exception is printed and the remaining objects are not added.
                freeObjs.add( objClass.newInstance() );
            }
        } catch ( IllegalAccessException iae ) {
            iae.printStackTrace();
        } catch ( InstantiationException ie ) {
            ie.printStackTrace();
        }
    }

    public ObjPool() {
    }
}
