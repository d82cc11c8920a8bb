/*
 * Moves a 4x4 matrix between three modes: following a tracked pose, holding a fixed portrait pose
 * and holding a fixed landscape pose, blending between them over one unit of accumulated time.
 * Callers write the tracked pose into m_latest_tracked_mv, request a mode with gotoState, call
 * update with a time step each frame and read the result from m_current_mv. gotoState picks a
 * state index from the current state and the request, then runs that state's init, which builds
 * the target in m_final_mv from m_screen_angle, the scene size and centre, and mul_factor. The
 * code writes the offsets to indices 3, 7 and 11.
 */
package com.bradavan.ar.rendering;

public class VideoAnimStateMachine
{
	
	/**
	 * Target pose for the fixed and blending states; their init swaps in a new array, so a
	 * reference kept across a state change goes stale.
	 */
	public float[] m_final_mv = eye4x4();
	/**
	 * Output pose, rewritten in place by the active state's update.
	 */
	public float[] m_current_mv = eye4x4();
	/**
	 * TRACKING copies this straight out, and both TRACKING_TO blends read it on every update, so
	 * their start point moves if the caller keeps refreshing it.
	 */
	public float[] m_latest_tracked_mv = eye4x4();
	
	/**
	 * gotoState calls init on entry; the outer update calls update each frame and, on true, passes
	 * nextState to gotoState; stateCompleted lets gotoState hold a blend until its time runs out.
	 */
	private interface CState
	{
		public void init();
		public boolean update(float delta); //return true if needs to goto next state
		public int nextState();
		public boolean stateCompleted();
	};

	/**
	 * Passes the tracked pose through and never finishes, so only an outside gotoState call leaves
	 * this state.
	 */
	private class state_TRACKING implements CState
	{
		public void init()
		{

		};
		public state_TRACKING()
		{
			
		}
		public int nextState()
		{
			return TRACKING;
		};
		public boolean stateCompleted()
		{
			return false;
		};
		public boolean update(float delta)
		{
			for(int i=0; i<m_latest_tracked_mv.length; i++) 
				m_current_mv[i] = m_latest_tracked_mv[i];
			
			return false;
		};
	};
	
	private class state_TRACKING_TO_PORTRAIT implements CState
	{
		float m_time =  0.0f;
		
		public void init()
		{
			m_time = 0.0f;
	
			// Portrait targets exist only for 90 and 270; for any other angle m_final_mv keeps its
			// previous value, which becomes the blend target.
			if( m_screen_angle == 90 )
			{
				// For 90, m[1] and m[4] of 1 swap x and y and m[10] of -1 flips z; the offsets
				// take the scene centre to the origin with x and y swapped to match.
				m_final_mv = eye4x4();
				
				m_final_mv[0] = 0.0f;m_final_mv[1] = 1;
				m_final_mv[5] = 0.0f; m_final_mv[4] = 1;
				m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = -m_scene_cy;
				m_final_mv[7] = -m_scene_cx;
				// Distance is the larger scene side times mul_factor, e.g. w=4, h=3,
				// mul_factor=1.25 gives -5.
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor;
			}
			else if( m_screen_angle == 270 )
			{
				// Same as 90 with the swap and both in-plane offsets negated.
				m_final_mv = eye4x4();
	
				m_final_mv[0] = 0.0f;m_final_mv[1] = -1;
				m_final_mv[5] = 0.0f; m_final_mv[4] = -1;
				m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = m_scene_cy;
				m_final_mv[7] = m_scene_cx;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor;
			}
	
		}
		public state_TRACKING_TO_PORTRAIT()
		{
			
		}
		public int nextState()
		{
			return PORTRAIT;
		};
		public boolean stateCompleted()
		{
			// Stays false until m_time exceeds 1, so gotoState(PORTRAIT) is ignored while the
			// blend runs.
			return (m_time > 1.0f);
		};
		public boolean update(float delta)
		{
			m_time += delta;
			// m_time is the blend weight: with delta 0.25 it reads 0.25, 0.5, 0.75, 1.0, then
			// 1.25, which clamps to the target and returns true on the fifth call.
			slerp4x4(m_latest_tracked_mv, m_final_mv, m_current_mv, m_time);
			
			return ( m_time > 1.0f );
		};
	};
	
	private class state_TRACKING_TO_LANDSCAPE implements CState
	{
		float m_time =  0.0f;
		
		public void init()
		{
			m_time = 0.0f;
	
			// Landscape targets exist only for angles 0 and 180.
			if( m_screen_angle == 0 )
			{
				m_final_mv = eye4x4();
	
				// For 0, m[5] and m[10] of -1 flip y and z, which is why the y offset is +cy.
				m_final_mv[5] = -1;m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = -m_scene_cx;
				m_final_mv[7] = m_scene_cy;
				// Uses 0.72 of the portrait distance, e.g. 4 x 1.25 x 0.72 gives -3.6.
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
			}
			else if( m_screen_angle == 180 )
			{
				m_final_mv = eye4x4();
	
				// For 180, x and z are flipped instead of y, so both in-plane offsets change sign.
				m_final_mv[0] = -1.0f; m_final_mv[5] = 1.0f; m_final_mv[10] = -1.0f;
	
				m_final_mv[3] = m_scene_cx;
				m_final_mv[7] = -m_scene_cy;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
			}
	
		}
		public state_TRACKING_TO_LANDSCAPE()
		{
			
		}
		public int nextState()
		{
			return LANDSCAPE;
		};
		public boolean stateCompleted()
		{
			return (m_time > 1.0f);
		};
		public boolean update(float delta)
		{
			m_time += delta;
			slerp4x4(m_latest_tracked_mv, m_final_mv, m_current_mv, m_time);
			
			return ( m_time > 1.0f );
		};
	};
		
	
	/**
	 * init rebuilds the portrait pose and update copies it to m_current_mv every frame; it never
	 * finishes by itself.
	 */
	private class state_PORTRAIT implements CState
	{
			float m_time =  0.0f;
			
			public void init()
			{
				m_time = 0.0f;
		
				if( m_screen_angle == 90 )
				{
					m_final_mv = eye4x4();
					
					m_final_mv[0] = 0.0f;m_final_mv[1] = 1;
					m_final_mv[5] = 0.0f; m_final_mv[4] = 1;
					m_final_mv[10]=-1.0f;
		
					m_final_mv[3] = -m_scene_cy;
					m_final_mv[7] = -m_scene_cx;
					// Sits slightly further back than the blend target, e.g. 4 x 1.26 gives -5.04,
					// so arriving from a blend shifts the pose by that step in one frame.
					m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * (mul_factor + 0.01f);
				}
				else if( m_screen_angle == 270 )
				{
					m_final_mv = eye4x4();
		
					m_final_mv[0] = 0.0f;m_final_mv[1] = -1;
					m_final_mv[5] = 0.0f; m_final_mv[4] = -1;
					m_final_mv[10]=-1.0f;
		
					m_final_mv[3] = m_scene_cy;
					m_final_mv[7] = m_scene_cx;
					m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * (mul_factor + 0.01f);
				}
		
			}
			public state_PORTRAIT()
			{
				
			}
			public int nextState()
			{
				return PORTRAIT;
			};
			public boolean stateCompleted()
			{
				return false;
			};
			public boolean update(float delta)
			{
				for(int i=0; i<m_latest_tracked_mv.length; i++) 
					m_current_mv[i] = m_final_mv[i];
				
				return false;
			};
	};
	
	/**
	 * Same landscape pose as the blend target, with no extra depth.
	 */
	private class state_LANDSCAPE implements CState
	{
			float m_time =  0.0f;
			
			public void init()
			{
				m_time = 0.0f;
		
				if( m_screen_angle == 0 )
				{
					m_final_mv = eye4x4();
		
					m_final_mv[5] = -1;m_final_mv[10]=-1.0f;
		
					m_final_mv[3] = -m_scene_cx;
					m_final_mv[7] = m_scene_cy;
					m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
				}
				else if( m_screen_angle == 180 )
				{
					m_final_mv = eye4x4();
		
					m_final_mv[0] = -1.0f; m_final_mv[5] = 1.0f; m_final_mv[10] = -1.0f;
		
					m_final_mv[3] = m_scene_cx;
					m_final_mv[7] = -m_scene_cy;
					m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
				}
		
			}
			public state_LANDSCAPE()
			{
				
			}
			public int nextState()
			{
				return LANDSCAPE;
			};
			public boolean stateCompleted()
			{
				return false;
			};
			public boolean update(float delta)
			{
				for(int i=0; i<m_latest_tracked_mv.length; i++) 
					m_current_mv[i] = m_final_mv[i];
				
				return false;
			};
		};
	
	private class state_PORTRAIT_TO_LANDSCAPE implements CState
	{
		float m_time =  0.0f;
		/**
		 * Snapshot of the pose being left, used as the blend start instead of the tracked pose.
		 */
		float[] m_initial_mv = null;
		
		public void init()
		{
			m_time = 0.0f;
			// Must be taken before m_final_mv is replaced below; if the angle is neither 0 nor
			// 180, start and target are equal and the blend stands still.
			m_initial_mv =  m_final_mv.clone();
	
			if( m_screen_angle == 0 )
			{
				m_final_mv = eye4x4();
	
				m_final_mv[5] = -1;m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = -m_scene_cx;
				m_final_mv[7] = m_scene_cy;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
			}
			else if( m_screen_angle == 180 )
			{
				m_final_mv = eye4x4();
	
				m_final_mv[0] = -1.0f; m_final_mv[5] = 1.0f; m_final_mv[10] = -1.0f;
	
				m_final_mv[3] = m_scene_cx;
				m_final_mv[7] = -m_scene_cy;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor * 0.72f;
			}
	
		}
		public state_PORTRAIT_TO_LANDSCAPE()
		{
			
		}
		public int nextState()
		{
			return LANDSCAPE;
		};
		public boolean stateCompleted()
		{
			return (m_time > 1.0f);
		};
		public boolean update(float delta)
		{
			m_time += delta;
			slerp4x4(m_initial_mv, m_final_mv, m_current_mv, m_time);
			
			return ( m_time > 1.0f );
		};
	};

	private class state_LANDSCAPE_TO_PORTRAIT implements CState
	{
		float m_time =  0.0f;
		float[] m_initial_mv = null;
		
		public void init()
		{
			m_time = 0.0f;
			// Same snapshot order as the portrait-to-landscape blend: copy the old target before
			// building the new one.
			m_initial_mv =  m_final_mv.clone();
	
			if( m_screen_angle == 90 )
			{
				m_final_mv = eye4x4();
	
				m_final_mv[0] = 0.0f;m_final_mv[1] = 1;
				m_final_mv[5] = 0.0f; m_final_mv[4] = 1;
				m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = -m_scene_cy;
				m_final_mv[7] = -m_scene_cx;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor;
			}
			else if( m_screen_angle == 270 )
			{
				m_final_mv = eye4x4();
	
				m_final_mv[0] = 0.0f;m_final_mv[1] = -1;
				m_final_mv[5] = 0.0f; m_final_mv[4] = -1;
				m_final_mv[10]=-1.0f;
	
				m_final_mv[3] = m_scene_cy;
				m_final_mv[7] = m_scene_cx;
				m_final_mv[11] = - (m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * mul_factor;
			}
	
		}
		public state_LANDSCAPE_TO_PORTRAIT()
		{
			
		}
		public int nextState()
		{
			return PORTRAIT;
		};
		public boolean stateCompleted()
		{
			return (m_time > 1.0f);
		};
		public boolean update(float delta)
		{
			m_time += delta;
			slerp4x4(m_initial_mv, m_final_mv, m_current_mv, m_time);
			
			return ( m_time > 1.0f );
		};
	};

	/**
	 * Indices into m_states; callers request 0, 3 or 4, and gotoState picks the blend indices
	 * itself.
	 */
	public static int TRACKING = 0, TRACKING_TO_PORTRAIT = 1, TRACKING_TO_LANDSCAPE = 2, PORTRAIT = 3, LANDSCAPE = 4;
	public static int PORTRAIT_TO_LANDSCAPE = 5, LANDSCAPE_TO_PORTRAIT = 6, LANDSCAPE_TO_TRACKING = 7, PORTRAIT_TO_TRACKING = 8;
	
	/**
	 * init fills indices 0 to 6; each object keeps its own m_time between visits.
	 */
	private CState[] m_states = null;
	
	 /////// PARAMETERS
	public int m_screen_angle = 0; //0, 90, 180, 270
	public float m_marker_h = 1.0f, m_marker_w = 1.0f;
	public float m_scene_h = 1.0f, m_scene_w = 1.0f;
	public float m_scene_cx = 0.0f, m_scene_cy = 0.0f;
	/**
	 * Static, so one value is shared by every instance.
	 */
	public static float mul_factor = 1.25f;
	
	public int getCurrentState() { return m_current_state; }
	public int m_current_state = TRACKING;

	public void gotoState(int to_state)
	{
		// Re-requesting the active state returns before init, so a running blend or hold is not
		// restarted.
		if( to_state == m_current_state )
			return;
	
		if( m_current_state == TRACKING )
		{
			if( to_state == PORTRAIT )
			{
				m_current_state = TRACKING_TO_PORTRAIT;
			}
			else if( to_state == LANDSCAPE )
			{
				m_current_state = TRACKING_TO_LANDSCAPE;
			}
			else if( to_state == TRACKING )
			{
				return;
			}
		}
		else if( m_current_state == TRACKING_TO_PORTRAIT )
		{
			// An unfinished blend ignores a request for its own goal; once done the same request
			// enters the hold state.
			if( to_state == PORTRAIT && m_states[m_current_state].stateCompleted() )
			{
				m_current_state = PORTRAIT;
			}
			else if( to_state == PORTRAIT && !m_states[m_current_state].stateCompleted() )
			{
				return; //wait for completion
			}
			else if( to_state == LANDSCAPE)
			{
				// Changing goal mid-blend restarts the other blend at m_time 0, still from the
				// tracked pose.
				m_current_state = TRACKING_TO_LANDSCAPE;
			}
			else if( to_state == TRACKING )
			{
				// Back to tracking is immediate; the next update copies the tracked pose as it is.
				m_current_state = TRACKING;
			}
		}
		else if( m_current_state == TRACKING_TO_LANDSCAPE )
		{
			if( to_state == LANDSCAPE && m_states[m_current_state].stateCompleted() )
			{
				m_current_state = LANDSCAPE;
			}
			else if( to_state == LANDSCAPE && !m_states[m_current_state].stateCompleted() )
			{
				return; //wait for completion
			}
			else if( to_state == PORTRAIT)
			{
				m_current_state = TRACKING_TO_PORTRAIT;
			}
			else if( to_state == TRACKING )
			{
				m_current_state = TRACKING;
			}
		}
		else if( m_current_state == PORTRAIT )
		{
			if( to_state == TRACKING)
			{
				m_current_state = TRACKING;
			}
			else if( to_state == LANDSCAPE)
			{
				// From a hold, the other mode blends from the held pose.
				m_current_state = PORTRAIT_TO_LANDSCAPE;
			}
			else if( to_state == PORTRAIT )
			{
				return;
			}
		}
		else if( m_current_state == LANDSCAPE )
		{
			if( to_state == TRACKING)
			{
				m_current_state = TRACKING;
			}
			else if( to_state == PORTRAIT)
			{
				m_current_state = LANDSCAPE_TO_PORTRAIT;
			}
			else if( to_state == LANDSCAPE )
			{
				return;
			}
		}
		else if( m_current_state == PORTRAIT_TO_LANDSCAPE )
		{
			if( to_state == TRACKING)
			{
				m_current_state = TRACKING;
			}
			else if( to_state == PORTRAIT)
			{
				// Dropping the blend for PORTRAIT jumps straight to the portrait hold, which
				// writes its pose in one frame.
				m_current_state = PORTRAIT;
			}
			else if( to_state == LANDSCAPE && m_states[m_current_state].stateCompleted() )
			{
				m_current_state = LANDSCAPE;
			}
			else if( to_state == LANDSCAPE && !m_states[m_current_state].stateCompleted() )
			{
				return; //wait for completion
			}
		}
		else if( m_current_state == LANDSCAPE_TO_PORTRAIT )
		{
			if( to_state == TRACKING)
			{
				m_current_state = TRACKING;
			}
			else if( to_state == LANDSCAPE)
			{
				m_current_state = LANDSCAPE;
			}
			else if( to_state == PORTRAIT && m_states[m_current_state].stateCompleted() )
			{
				m_current_state = PORTRAIT;
			}
			else if( to_state == PORTRAIT && !m_states[m_current_state].stateCompleted() )
			{
				return; //wait for completion
			}
		}

		// Also reached when no branch matched, rerunning init on the unchanged state; e.g. from
		// TRACKING a request for 1 runs the empty TRACKING init.
		m_states[m_current_state].init();
		return;
	}
	
	public VideoAnimStateMachine()
	{
		init();	
	}
	/**
	 * Builds new state objects whose own init has not run; m_current_state is left as it is.
	 */
	public void init()
	{
		m_states = new CState[9];
		
		m_states[TRACKING] = new state_TRACKING();
		
		  m_states[TRACKING_TO_PORTRAIT] = new state_TRACKING_TO_PORTRAIT();
		  m_states[TRACKING_TO_LANDSCAPE] = new state_TRACKING_TO_LANDSCAPE();
		
		  m_states[PORTRAIT] = new state_PORTRAIT();
		  m_states[LANDSCAPE] = new state_LANDSCAPE();
		
		  m_states[PORTRAIT_TO_LANDSCAPE] = new state_PORTRAIT_TO_LANDSCAPE();
		  m_states[LANDSCAPE_TO_PORTRAIT] = new state_LANDSCAPE_TO_PORTRAIT();
	}

	public void update(float delta)
	{
		// For a finished blend, nextState leads gotoState into the hold state within this same
		// call.
		if( m_states[m_current_state].update(delta) )
		gotoState( m_states[m_current_state].nextState() );
	}

	/**
	 * Takes effect only when a state's init next builds a target.
	 */
	void set_mul_factor(float m)
	{
		mul_factor = m;
	}
	void set_mul_factor(float w, float h)
	{
		// Ratio of longer to shorter side, e.g. 4 and 3 give 1.333; h of 0 with positive w gives
		// Infinity, both 0 give NaN.
		mul_factor =  (w > h ? w / h : h / w);	 
	}

	public static float[] eye4x4()
	{
		float[] m = new float[16];
		// New float arrays start at zero, so only the diagonal needs setting.
		m[0]=1.0f;m[5]=1.0f;m[10]=1.0f;m[15]=1.0f;
		return m;
	}
	
	/**
	 * Blends each of the 16 elements as a + (b - a) * t, taking b when t is above 1 and a when
	 * below 0; e.g. 0 and -5 at t=0.4 give -2.
	 */
	public static void slerp4x4(float[] a, float[] b, float[] result, float t)
	{
		if(t>1.0f)
			for(int i=0; i<16; i++) result[i] = b[i];
		else if (t<0.0f)
			for(int i=0; i<16; i++) result[i] = a[i];
		else
			for(int i=0; i<16; i++) result[i] = a[i]+((b[i]-a[i])*t);
	}

}
