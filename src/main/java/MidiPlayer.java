/*
 * Plays MIDI tracks read from /res/<track>.mid through a single Player that loops without end.
 * Asking for the same track rewinds the Player and restarts it. Asking for a different track
 * closes the old Player and creates a new one. play ignores a call that comes within 200 ms of the
 * last time a track was started, unless its priority is higher. stopAll and start work on whatever
 * Player is current.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer extends AudioPlayer  {    
        public int priority = 0;
        public long lastPlayTime = 0;
        
        public Player player;
        public int trackId = -1;
        
	public final void play(int track, int priority) {
                  final long t = System.currentTimeMillis();
                  // For example, with lastPlayTime 150 ms ago and a stored priority of 2, a call
                  // with priority 2 returns at once, while a call with priority 3 goes ahead.
                  if( (System.currentTimeMillis() - lastPlayTime < 200) && this.priority >= priority )
                     return;
                  try	{          
                          // A replay of the current track keeps the stored priority and
                          // lastPlayTime as they were.
                          if( trackId == track) {
                             player.stop();   
                             player.setMediaTime(0);            
                             player.start();
                          } else {
                                  if(player != null)
                                        player.close();
                                  player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + track +  ".mid"), "audio/midi");
                                  player.prefetch();
                                  // A loop count of -1 repeats the track without end, as
                                  // isRepeating reports.
                                  player.setLoopCount(-1);
                                  player.start();
                                  trackId = track;
                                  this.priority=priority;
                                  this.lastPlayTime = t;
                          }
                  } catch (Exception ex) { }
        }
        
        public final boolean isRepeating() {
                return true;
        }
        
        public final void stopAll() {
                try {
                        if(player != null)
                                player.stop();
                } catch(Exception ex) {}
        }
        
	public final void start() {
            try{
                 player.stop();
                 player.setMediaTime(0); 
		 player.start();
            }catch(Exception ex) {
             }
	}
}
