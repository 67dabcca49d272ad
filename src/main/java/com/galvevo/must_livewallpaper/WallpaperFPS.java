/*
 * Paces frames adaptively: PreProcess and PostProcess bracket each frame. Every
 * SETTINGS_RESET_COUNT frames, the measured frame rate nudges DelayTime toward the target.
 * GetDelayTime returns DelayTime minus the last frame's draw time, floored at the minimum delay.
 */
package com.galvevo.must_livewallpaper;

import android.os.SystemClock;

public class WallpaperFPS {
	private long StartTimeFrame;
	private long StartTimeFPS;
	private long StopTimeFrame;
	private long StopTimeFPS;
	private long DrawTime;
	private long DrawTimeFPS;
	
	private float Count = 0;
	private float ActualFPS;
	private float OptimizedDelayTime = 0;
	private float DelayTime;
	
	public float SETTINGS_TARGET_FPS;
	private float SETTINGS_MINIMUM_DELAYTIME;
	private float SETTINGS_RESET_COUNT;

	public WallpaperFPS(float TargetFPS, float MinimumDelayTime, int ResetCount) {
		SETTINGS_TARGET_FPS = TargetFPS;
		SETTINGS_MINIMUM_DELAYTIME = MinimumDelayTime;
		SETTINGS_RESET_COUNT = ResetCount;
		
		Reset();
	}

	public void PreProcess() {
		StartTimeFrame = SystemClock.uptimeMillis();
		
		if (Count == 0) {
			StartTimeFPS = SystemClock.uptimeMillis();
		}
	}

	public void PostProcess() {
		StopTimeFrame = SystemClock.uptimeMillis();
		DrawTime = (StopTimeFrame - StartTimeFrame);

		// Every SETTINGS_RESET_COUNT frames, adjust the delay toward the target FPS
		if (Count == SETTINGS_RESET_COUNT) {
			float ElapsedTime_s = (SystemClock.uptimeMillis() - StartTimeFPS) / 1000.0f;
			ActualFPS = Count / ElapsedTime_s;
			// Setting -1 makes the increment below return Count to 0, so the next PreProcess
			// starts a new measuring window.
			Count = -1;
			float Delta = SETTINGS_TARGET_FPS - ActualFPS;
			// If the actual rate is below the target, the delay shrinks by half the gap: a target
			// of 24 and a measured 20 cut it by 2 ms. DelayTime starts at 0, so it grows only when
			// frames run faster than the target.
			DelayTime = Math.max(0, DelayTime - 0.5f * Delta);
		}

		// Subtracts this frame's draw time; a DelayTime of 30 and a draw time of 25 give 5, which
		// is raised to the 8 ms minimum.
		OptimizedDelayTime = Math.max(SETTINGS_MINIMUM_DELAYTIME, DelayTime - DrawTime);

		Count++;
	}

	public void Reset() {
		Count = 0;
	}

	public long GetDelayTime() {
		return (long) OptimizedDelayTime;
	}

	public long GetDrawTime_ms() {
		return DrawTime;
	}
	
	public float GetFPS() {
		return ActualFPS;
	}
}
