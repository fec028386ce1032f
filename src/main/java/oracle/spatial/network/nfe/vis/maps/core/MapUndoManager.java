/*
 * Extends the Swing undo manager with change notification and block-aware undo and redo.
 * Registered ChangeListeners are told when edits are added outside an open block, trimmed,
 * discarded, undone or redone. Undo and redo step one edit at a time, but when they meet
 * SpecialUndoableEdit markers they keep going until the matching marker, so a bracketed group
 * reverses as one. While undo or redo notifies listeners, undoORredoPerfomed returns true.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class MapUndoManager extends UndoManager
{
  private static final int  BLOCKSTART                           = 1;
  private static final int  BLOCKEND                             = 2;
  
  private int openBlocks = 0 ;
  
  private EventListenerList listenerList = new EventListenerList();
  
  private boolean undoORredoPerformed = false;

  public MapUndoManager()
  {
    super();
    // A negative limit lets the edit list grow without bound, so no edits are dropped for size.
    setLimit( -1 );
  }
  
  public synchronized boolean addEdit( UndoableEdit anEdit )
  {
    boolean ret = super.addEdit( anEdit );
    // No event is fired while openBlocks is above zero.
    if( ret && ( openBlocks == 0 ) )
    {
      fireStateChanged();
    }
    return ret;
  }
  
  /**
   * Trims from oldestEdit through the most recent edit. An empty list returns false before any
   * index is read.
   */
  public synchronized boolean trimEdits( UndoableEdit oldestEdit, boolean oldEitherRedoOrUndo )
  {
    if( edits.size() == 0 )
    {
      return false;
    }
    return trimEdits( oldestEdit, oldEitherRedoOrUndo, edits.get( edits.size() - 1 ),
      true );
  }

  public synchronized boolean trimEdits( UndoableEdit oldestEdit, UndoableEdit newestEdit )
  {
    return trimEdits( oldestEdit, true, newestEdit, true );
  }
  
  public synchronized boolean trimEdits( UndoableEdit oldestEdit, boolean oldEitherRedoOrUndo
    , UndoableEdit newestEdit, boolean newEitherRedoOrUndo )
  {
    // lastIndexOf and indexOf mean that, for a duplicated edit, the latest copy is the start and
    // the earliest is the end; if either edit is absent, nothing is trimmed.
    int oldestIndex = edits.lastIndexOf( oldestEdit );
    int newestIndex = edits.indexOf( newestEdit );
    if( ( oldestIndex == -1 ) || ( newestIndex == -1 ) )
    {
      return false;
    }
    // We first find the exact int indices:
    if( !oldEitherRedoOrUndo )
      oldestIndex++;
    // With the step above, a false flag leaves that end edit in place. For indices 2 and 5 with
    // both flags false, only edits 3 and 4 are removed.
    if( !newEitherRedoOrUndo )
      newestIndex--;
    // If the range came out empty, with start past end, the size is unchanged and the method
    // returns false without firing.
    int sizeWas = edits.size();
    // Now we can delete the range:
    trimEdits( oldestIndex, newestIndex );
    // Now the question is: did we?
    if( sizeWas == edits.size() )
    {
      return false; //NO OP.
    }
    fireStateChanged();
    return true;
  }
  
  public synchronized void discardAllEdits()
  {
    // Fires only if there was something to discard.
    int sizeBefore = edits.size();
    super.discardAllEdits();
    int sizeAfter = edits.size();
    if( sizeBefore != sizeAfter )
    {
      fireStateChanged();
    }
  }
  
  public synchronized void undo() throws CannotUndoException
  {
    if( openBlocks > 0 )
    {
      throw new CannotUndoException();
    }
    // nesting counts block ends passed minus block starts. A plain edit leaves it at zero, so the
    // loop stops after one undo. An end marker raises it to 1 and keeps undoing until its start
    // marker brings it back to zero.
    int nesting = 0;
    while( true )
    {
      // Captured before super.undo() moves the index, so the type check applies to the edit just
      // undone.
      UndoableEdit nextEdit = editToBeUndone();
      super.undo();
      if( nextEdit instanceof SpecialUndoableEdit )
      {
        if( ( (SpecialUndoableEdit)nextEdit ).getType() == BLOCKEND )
        {
          nesting++;
        }
        else
        {
          nesting--;
        }
      }
      if( nesting <= 0 )
      {
        break;
      }
    }
    // The flag is true only during this notification.
    undoORredoPerformed = true;
    fireStateChanged();
    undoORredoPerformed = false;
  }
  
  public synchronized void redo() throws CannotRedoException
  {
    if( openBlocks > 0 )
    {
      throw new CannotRedoException();
    }
    // Mirrors undo: a start marker raises the count and an end marker lowers it, so redo runs
    // forward through a whole block.
    int nesting = 0;
    while( true )
    {
      UndoableEdit nextEdit = editToBeRedone();
      super.redo();
      if( nextEdit instanceof SpecialUndoableEdit )
      {
        if( ( (SpecialUndoableEdit)nextEdit ).getType() == BLOCKSTART )
        {
          nesting++;
        }
        else
        {
          nesting--;
        }
      }
      if( nesting <= 0 )
      {
        break;
      }
    }
    undoORredoPerformed = true;
    fireStateChanged();
    undoORredoPerformed = false;
  }
  
  public boolean undoORredoPerfomed()
  {
    return undoORredoPerformed;
  }

  public void addChangeListener( ChangeListener changeListener )
  {
    listenerList.add( ChangeListener.class, changeListener );
  }
  
  public void removeChangeListener( ChangeListener changeListener )
  {
    listenerList.remove( ChangeListener.class, changeListener );
  }
  
  private void fireStateChanged()
  {
    /////////
    // Guaranteed to return a non-null array
    /////////
    Object[] listeners = listenerList.getListenerList();
    /////////
    // Fire an event to everyone
    /////////
    ChangeEvent changeEvent = null;
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for( int i = listeners.length - 2; i >= 0; i -= 2 )
    {
      // The array holds class and listener in alternating slots, so even indices are checked and i
      // + 1 holds the listener.
      if( listeners[ i ] == ChangeListener.class )
      {
        /////////
        // Lazily create the event:
        /////////
        if( changeEvent == null )
        {
          changeEvent = new ChangeEvent( this );
        }
        ( (ChangeListener)listeners[ i + 1 ] ).stateChanged( changeEvent );
      }
    }
  }

  /**
   * Marker edit whose type undo and redo compare with BLOCKSTART and BLOCKEND. In undo, any type
   * other than BLOCKEND counts as a start; in redo, any type other than BLOCKSTART counts as an
   * end.
   */
  private class SpecialUndoableEdit extends AbstractUndoableEdit
  {
    int    type = -1;
    String name = null;

    public SpecialUndoableEdit( int ty, String nm )
    {
      type = ty;
      name = nm;
    }

    public String getPresentationName()
    {
      return name;
    }

    public int getType()
    {
      return type;
    }
  }

  public int getNumberOfEdits()
  {
    // Returns zero rather than failing when the edits list is absent.
    if( edits == null )
    {
      return 0;
    }
    return edits.size();
  }
}
