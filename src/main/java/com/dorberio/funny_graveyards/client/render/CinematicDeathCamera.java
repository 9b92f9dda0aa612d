/*
 * Picks the camera pose for a death photo from the capture payload. choose builds a list of
 * candidate shots: 72 orbit positions, one shot from the side opposite the stored player yaw, and
 * optional shots toward the killer and toward a nearby hazard. It scores the first
 * ClientConfig.cameraCandidateCount of them against the client world and returns the highest
 * score. The Random is seeded from the photo id and cameraSeed, so the same payload always yields
 * the same orbit angles and the same fallback angle. Shots are immutable records, so scoring
 * replaces each list element with a copy.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.death.DeathCauseCategory;
import com.dorberio.funny_graveyards.death.DeathVisualSnapshot;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CinematicDeathCamera {
	/**
	 * Vertical offsets above the target for orbit candidates; three heights times three distances
	 * times eight angles gives 72 orbit shots.
	 */
	private static final double[] HEIGHTS = new double[]{2.2, 3.0, 3.8};

	private CinematicDeathCamera() {
	}

	public static Shot choose(ClientLevel level, CaptureDeathPhotoS2CPayload payload) {
		Vec3 target = targetPoint(payload);
		Entity killer = payload.killerEntityId() >= 0 ? level.getEntity(payload.killerEntityId()) : null;
		Vec3 interestPoint = interestPoint(level, payload, target, killer);
		Random random = new Random(payload.photoId().getMostSignificantBits() ^ payload.photoId().getLeastSignificantBits() ^ payload.cameraSeed());

		List<Shot> candidates = new ArrayList<>();
		addOrbitCandidates(candidates, target, interestPoint, random);
		addPlayerViewCandidate(candidates, payload, target, interestPoint);
		addKillerCandidate(candidates, target, interestPoint, killer);
		addHazardCandidate(candidates, target, interestPoint, level, payload);

		// Only the first scoredLimit candidates, in insertion order, are scored or can win. The
		// orbit shots come first, so a limit below the list size drops the player-view, killer and
		// hazard shots before any orbit shot. A limit of zero scores nothing, and the fallback is
		// returned.
		int scoredLimit = Math.min(candidates.size(), ClientConfig.cameraCandidateCount);
		for (int i = 0; i < scoredLimit; i++) {
			candidates.set(i, score(level, payload, candidates.get(i), killer));
		}
		debugCandidates(level, candidates, scoredLimit, killer);

		// Every scored shot has a real score, so the fallback with score -1 is used only when no
		// candidate was scored.
		return candidates.stream()
			.limit(scoredLimit)
			.max(Comparator.comparingDouble(Shot::score))
			.orElseGet(() -> fallbackShot(target, random));
	}

	private static void addOrbitCandidates(List<Shot> candidates, Vec3 target, Vec3 interestPoint, Random random) {
		double min = ClientConfig.cameraMinDistance;
		double max = ClientConfig.cameraMaxDistance;
		double[] distances = new double[]{min, (min + max) * 0.5D, max};
		// The random base angle rotates the whole ring; the eight angles stay 45° apart.
		double baseAngle = random.nextDouble() * Math.PI * 2.0D;
		for (int angleIndex = 0; angleIndex < 8; angleIndex++) {
			double angle = baseAngle + angleIndex * Math.PI / 4.0D;
			for (double distance : distances) {
				for (double height : HEIGHTS) {
					Vec3 pos = new Vec3(
						target.x + Math.cos(angle) * distance,
						target.y + height,
						target.z + Math.sin(angle) * distance
					);
					candidates.add(Shot.lookingAt(pos, interestPoint, "orbit"));
				}
			}
		}
	}

	private static void addPlayerViewCandidate(List<Shot> candidates, CaptureDeathPhotoS2CPayload payload, Vec3 target, Vec3 interestPoint) {
		// The 180° offset puts the camera at the mid distance on the side opposite the direction
		// the stored yaw faces, at the default height.
		double yawRad = Math.toRadians(payload.playerYaw() + 180.0F);
		double distance = (ClientConfig.cameraMinDistance + ClientConfig.cameraMaxDistance) * 0.5D;
		Vec3 pos = new Vec3(
			target.x - Math.sin(yawRad) * distance,
			target.y + ClientConfig.cameraDefaultHeight,
			target.z + Math.cos(yawRad) * distance
		);
		candidates.add(Shot.lookingAt(pos, interestPoint, "opposite_player_view"));
	}

	private static void addKillerCandidate(List<Shot> candidates, Vec3 target, Vec3 interestPoint, Entity killer) {
		if (killer == null) {
			return;
		}
		Vec3 fromTarget = killer.position().subtract(target);
		// A killer within about 0.22 blocks of the target has no usable direction, because
		// normalizing a near-zero vector is unstable.
		if (fromTarget.lengthSqr() < 0.05D) {
			return;
		}
		Vec3 direction = fromTarget.normalize();
		// The camera is placed 2.4 blocks beyond the killer, clamped to the configured range; for
		// example, a killer 3 blocks away with range 2 to 8 gives 5.4.
		double distance = Mth.clamp(fromTarget.length() + 2.4D, ClientConfig.cameraMinDistance, ClientConfig.cameraMaxDistance);
		Vec3 pos = target.add(direction.scale(distance)).add(0.0D, ClientConfig.cameraDefaultHeight, 0.0D);
		candidates.add(Shot.lookingAt(pos, midpoint(target, killer.getEyePosition()), "killer_side"));
	}

	private static void addHazardCandidate(List<Shot> candidates, Vec3 target, Vec3 interestPoint, ClientLevel level, CaptureDeathPhotoS2CPayload payload) {
		Vec3 hazard = findHazard(level, payload, target);
		if (hazard == null) {
			return;
		}
		Vec3 direction = hazard.subtract(target);
		if (direction.lengthSqr() < 0.05D) {
			return;
		}
		// The negative scale puts the camera cameraMinDistance on the far side of the target from
		// the hazard, so the target and hazard both lie ahead of it.
		Vec3 pos = target.add(direction.normalize().scale(-ClientConfig.cameraMinDistance)).add(0.0D, ClientConfig.cameraDefaultHeight, 0.0D);
		candidates.add(Shot.lookingAt(pos, midpoint(interestPoint, hazard), "hazard"));
	}

	/**
	 * Sums bonuses and penalties into an additive score. A blocked camera cell (-100) or a blocked
	 * line of sight (-90) outweighs most other terms. Pitch is positive when looking down. For
	 * example, a camera 3 above the target and 4 away horizontally has pitch 36.87, which falls
	 * inside the 12 to 42 window, so it gains +14 and avoids the deviation penalty.
	 */
	private static Shot score(ClientLevel level, CaptureDeathPhotoS2CPayload payload, Shot shot, Entity killer) {
		double score = 0.0D;
		if (cameraSpaceClear(level, shot.position)) {
			score += 40.0D;
		} else {
			score -= 100.0D;
		}
		if (lineClear(level, shot.position, shot.target)) {
			score += 80.0D;
		} else {
			score -= 90.0D;
		}
		if (killer != null && inApproximateFov(shot, killer.getEyePosition())) {
			score += 30.0D;
		}
		// Distance and elevation are measured to shot.target, which is the interest point or
		// midpoint the shot aims at, not the body target.
		double elevation = shot.position.y - shot.target.y;
		if (elevation > 1.8D) {
			score += 14.0D;
		} else {
			score -= 24.0D;
		}
		if (Math.abs(shot.pitch) > 56.0F) {
			score -= 35.0D;
		}
		if (shot.pitch > 12.0F && shot.pitch < 42.0F) {
			score += 14.0D;
		} else {
			// Outside the window the penalty grows linearly from 24°; pitch 50 costs 28.6, plus 0
			// more since only above 56 adds the -35.
			score -= Math.abs(shot.pitch - 24.0F) * 1.1D;
		}
		double distance = shot.position.distanceTo(shot.target);
		double desiredDistance = (ClientConfig.cameraMinDistance + ClientConfig.cameraMaxDistance) * 0.5D;
		score -= Math.abs(distance - desiredDistance) * 2.4D;
		score -= Math.abs(elevation - ClientConfig.cameraDefaultHeight) * 2.8D;
		// Density is capped at 24 non-air blocks, so this term adds at most 48.
		score += sceneDensity(level, payload.deathPos()) * 2.0D;
		if ("killer_side".equals(shot.reason) || "hazard".equals(shot.reason)) {
			score += 10.0D;
		}
		return shot.withScore(score);
	}

	/**
	 * Logs only when debug logging is on. It recomputes line of sight, blocked space and killer
	 * visibility for the three best scored shots instead of storing them during scoring.
	 */
	private static void debugCandidates(ClientLevel level, List<Shot> candidates, int scoredLimit, Entity killer) {
		if (!ClientConfig.debugCaptureLogging) {
			return;
		}
		Funny_graveyards.LOGGER.debug("[death-photo-camera] candidateCount={} scored={}", candidates.size(), scoredLimit);
		candidates.stream()
			.limit(scoredLimit)
			.sorted(Comparator.comparingDouble(Shot::score).reversed())
			.limit(3L)
			.forEach(shot -> Funny_graveyards.LOGGER.debug(
				"[death-photo-camera] top pos={} target={} distance={} height={} yaw={} pitch={} score={} los={} insideBlock={} killerVisible={} reason={}",
				shot.position,
				shot.target,
				String.format(Locale.ROOT, "%.2f", shot.position.distanceTo(shot.target)),
				String.format(Locale.ROOT, "%.2f", shot.position.y - shot.target.y),
				shot.yaw,
				shot.pitch,
				String.format(Locale.ROOT, "%.2f", shot.score),
				lineClear(level, shot.position, shot.target),
				!cameraSpaceClear(level, shot.position),
				killer != null && inApproximateFov(shot, killer.getEyePosition()),
				shot.reason
			));
	}

	private static Vec3 targetPoint(CaptureDeathPhotoS2CPayload payload) {
		// Falls aim 0.4 above the snapshot position; every other cause aims 0.58 above it.
		double height = DeathCauseCategory.fromName(payload.deathCauseCategory()) == DeathCauseCategory.FALL ? 0.4D : 0.58D;
		DeathVisualSnapshot visual = payload.visualSnapshot();
		return new Vec3(visual.x(), visual.y() + height, visual.z());
	}

	/**
	 * The interest point is shifted 22% toward the killer's eyes, or else 20% toward the nearest
	 * hazard. For example, a target at (0, 64.58, 0) and killer eyes at (10, 66, 0) give (2.2,
	 * 64.89, 0). With neither, it is the target itself.
	 */
	private static Vec3 interestPoint(ClientLevel level, CaptureDeathPhotoS2CPayload payload, Vec3 target, Entity killer) {
		if (killer != null) {
			return weightedMidpoint(target, killer.getEyePosition(), 0.22D);
		}
		Vec3 hazard = findHazard(level, payload, target);
		return hazard == null ? target : weightedMidpoint(target, hazard, 0.2D);
	}

	/**
	 * Returns null unless the cause is LAVA, FIRE or DROWN. It scans a 9×6×9 box (y from -2 to +3)
	 * around deathPos and returns the block center closest to the target by squared distance. On
	 * ties, the first block visited is kept. DROWN matches any non-empty fluid, not only water.
	 * choose reaches this method twice, through interestPoint and through addHazardCandidate.
	 */
	private static Vec3 findHazard(ClientLevel level, CaptureDeathPhotoS2CPayload payload, Vec3 target) {
		DeathCauseCategory category = DeathCauseCategory.fromName(payload.deathCauseCategory());
		if (category != DeathCauseCategory.LAVA && category != DeathCauseCategory.FIRE && category != DeathCauseCategory.DROWN) {
			return null;
		}
		BlockPos center = payload.deathPos();
		double bestDistance = Double.MAX_VALUE;
		Vec3 best = null;
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -2, -4), center.offset(4, 3, 4))) {
			BlockState state = level.getBlockState(pos);
			boolean matches = switch (category) {
				case LAVA -> state.getFluidState().is(FluidTags.LAVA);
				case FIRE -> state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
				case DROWN -> !state.getFluidState().isEmpty();
				default -> false;
			};
			if (!matches) {
				continue;
			}
			Vec3 candidate = Vec3.atCenterOf(pos);
			double distance = candidate.distanceToSqr(target);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	private static boolean cameraSpaceClear(ClientLevel level, Vec3 position) {
		// An unloaded camera cell counts as blocked, so no block data is read for it.
		if (!level.isLoaded(BlockPos.containing(position))) {
			return false;
		}
		BlockPos pos = BlockPos.containing(position);
		return level.getFluidState(pos).isEmpty() && level.noCollision(AABB.ofSize(position, 0.55D, 0.55D, 0.55D));
	}

	private static boolean lineClear(ClientLevel level, Vec3 from, Vec3 to) {
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		// Fluids are ignored by the ray. A hit within about 0.85 blocks (squared 0.72) of the aim
		// point still counts as clear, so a block touching the target does not count as an
		// obstruction.
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.72D;
	}

	private static boolean inApproximateFov(Shot shot, Vec3 point) {
		Vec3 look = shot.target.subtract(shot.position).normalize();
		Vec3 toPoint = point.subtract(shot.position).normalize();
		double dot = look.dot(toPoint);
		// The cone half-angle is 0.62 of the configured FOV in degrees; FOV 70 gives 43.4°, a
		// cosine of about 0.727.
		double limitCos = Math.cos(Math.toRadians(ClientConfig.cameraFov * 0.62D));
		return dot >= limitCos;
	}

	private static int sceneDensity(ClientLevel level, BlockPos center) {
		int density = 0;
		// Counts non-air blocks in a 5×4×5 box, which is 100 positions.
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
			if (!level.getBlockState(pos).isAir()) {
				density++;
			}
		}
		return Math.min(24, density);
	}

	/**
	 * Shares the seeded Random after the orbit base angle has been drawn, so the fallback angle is
	 * also reproducible. It aims at the body target rather than the interest point.
	 */
	private static Shot fallbackShot(Vec3 target, Random random) {
		double angle = random.nextDouble() * Math.PI * 2.0D;
		double distance = (ClientConfig.cameraMinDistance + ClientConfig.cameraMaxDistance) * 0.5D;
		Vec3 pos = new Vec3(
			target.x + Math.cos(angle) * distance,
			target.y + ClientConfig.cameraDefaultHeight,
			target.z + Math.sin(angle) * distance
		);
		return Shot.lookingAt(pos, target, "fallback").withScore(-1.0D);
	}

	private static Vec3 midpoint(Vec3 first, Vec3 second) {
		return new Vec3(
			(first.x + second.x) * 0.5D,
			(first.y + second.y) * 0.5D,
			(first.z + second.z) * 0.5D
		);
	}

	/**
	 * Linear interpolation: a weight of 0 returns primary, and a weight of 1 returns secondary.
	 */
	private static Vec3 weightedMidpoint(Vec3 primary, Vec3 secondary, double weightSecondary) {
		double weightPrimary = 1.0D - weightSecondary;
		return new Vec3(
			primary.x * weightPrimary + secondary.x * weightSecondary,
			primary.y * weightPrimary + secondary.y * weightSecondary,
			primary.z * weightPrimary + secondary.z * weightSecondary
		);
	}

	/**
	 * The stored score is 0 until withScore is called. Callers must keep the returned copy,
	 * because the record cannot be modified.
	 */
	public record Shot(Vec3 position, Vec3 target, float yaw, float pitch, double score, String reason) {
		public static Shot lookingAt(Vec3 position, Vec3 target, String reason) {
			Vec3 diff = target.subtract(position);
			double horizontal = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
			// The -90° turns the math angle into the game's yaw, so a target straight along +z
			// gives yaw 0.
			float yaw = (float) (Mth.atan2(diff.z, diff.x) * Mth.RAD_TO_DEG) - 90.0F;
			// The sign is negated so that a camera above its target gets a positive,
			// downward-looking pitch.
			float pitch = (float) -(Mth.atan2(diff.y, horizontal) * Mth.RAD_TO_DEG);
			return new Shot(position, target, yaw, pitch, 0.0D, reason);
		}

		public Shot withScore(double value) {
			return new Shot(position, target, yaw, pitch, value, reason);
		}
	}
}
